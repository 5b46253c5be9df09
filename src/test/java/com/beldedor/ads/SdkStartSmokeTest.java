package com.beldedor.ads;

import static com.beldedor.testsupport.SdkTestSupport.*;
import static org.junit.Assert.*;

import com.beldedor.testsupport.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkStartSmokeTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void startFetchesConfig() throws Exception {
        serveInnerAds(stub.server(), config());
        startSdk(stub.server());
        waitForReport(stub.server(), "_NEW_CFG_DLDOK");
        assertFalse(stub.server().kept("config_requests").isEmpty());
    }
}
