package com.lanrevan;

import static com.beldedor.testsupport.SdkTestSupport.app;
import static org.junit.Assert.*;

import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.core.pay.bag.RecListBag;
import com.lanrevan.data.ApiUrls;
import com.lanrevan.data.DcbInfo;
import com.lanrevan.data.PaymentCode;
import com.lanrevan.data.TaskStorage;
import com.lanrevan.pay.Client;
import com.lanrevan.pay.PublisherCode;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the pay client's data classes compute: payment codes, publisher codes, URLs, DCB info and
 * the stored tasks.
 */
@RunWith(RobolectricTestRunner.class)
public class PayDataTest {

    @After
    public void restoreStatics() {
        BlueManager.statUrl = null;
        BlueManager.apiUrlMap.clear();
        Client.IS_DEBUG = false;
    }

    @Test
    public void paymentCodesArePaddedFields() {
        PaymentCode code = new PaymentCode(1, 42, 2, 500, "12");
        String full = code.buildFullCode();
        assertEquals(22, full.length());
        assertEquals("21A422AAAAA500AA12", full.substring(0, 18)); // then the time, 4 places
        assertEquals("20042P1", code.buildShortCode("P1"));
        assertEquals("41300000042P1", code.buildSubtypeCode("P1", 1, 3));
        assertEquals("60042P1", code.buildPrefixedCode("P1"));

        assertThrows(IllegalArgumentException.class, () -> new PaymentCode(4, 42, 2, 500, "12").buildShortCode("P1"));
        assertThrows(IllegalArgumentException.class, () -> new PaymentCode(1, 1000, 2, 500, "12").buildFullCode());
    }

    @Test
    public void publisherIsValidOnlyInTheGlobalRow() {
        assertTrue(PublisherCode.isPublisherValid("SMS"));
        assertTrue(PublisherCode.isPublisherValid("atm_mandiri"));
        assertTrue(PublisherCode.isPublisherValid("ui"));
        assertFalse(PublisherCode.isPublisherValid("bank")); // a part of "bankcharge" is no code
        assertFalse(PublisherCode.isPublisherValid("happy")); // Thailand's row only
        assertFalse(PublisherCode.isPublisherValid("sms"));
        assertFalse(PublisherCode.isPublisherValid(""));
        assertFalse(PublisherCode.isPublisherValid(null));
    }

    @Test
    public void apiUrlsByCountryAndLocale() {
        assertEquals("http://api.paygate.example/charge/charge/getConfig", ApiUrls.getConfigUrl());
        assertEquals("http://api.paygate.example/thaiCharge/service/getMsisdnByImsi", ApiUrls.getMsisdnByImsiUrl());

        BlueManager.apiUrlMap.put("TH", "http://th.example");
        BlueManager.apiUrlMap.put("VN", "http://vn.example");
        BlueManager.apiUrlMap.put("CN", "http://cn.example");
        assertEquals("http://th.example/charge/service/cashcard", ApiUrls.getCashcardUrlForProduct("truemoney", "1"));
        assertEquals("http://vn.example/charge/service/cashcard", ApiUrls.getCashcardUrlForProduct("viettel", "1"));
        // Indonesia has no server of its own here: the default host.
        assertEquals("http://api.paygate.example/charge/service/cashcard", ApiUrls.getCashcardUrlForProduct("unipin", "1"));
        String testCard = "1234 5678 9012 3456 7890";
        assertEquals("http://th.example/charge/service/cashcard", ApiUrls.getCashcardUrlForProduct("truemoney", testCard));
        Client.IS_DEBUG = true; // test mode sends a 20-digit card to CN
        assertEquals("http://cn.example/charge/service/cashcard", ApiUrls.getCashcardUrlForProduct("truemoney", testCard));

        assertEquals("http://203.0.113.20:100/", ApiUrls.getStatUrlByLocale("in-ID"));
        assertEquals("http://203.0.113.30:100/", ApiUrls.getStatUrlByLocale("vi"));
        assertEquals("http://stat1.paygate.example/", ApiUrls.getStatUrlByLocale("th"));
        assertEquals("http://203.0.113.30:100/", ApiUrls.getStatUrlByType(0, "vi-VN"));
        assertEquals("http://203.0.113.20:100/", ApiUrls.getStatUrlByType(2, "th"));
        BlueManager.statUrl = "http://stat.example/";
        assertEquals("http://stat.example/", ApiUrls.getStatUrlByLocale("in"));
        assertEquals("http://stat.example/", ApiUrls.getStatUrl());
    }

    @Test
    public void dcbInfoTipsAndSuggestedCodes() throws Exception {
        DcbInfo info = DcbInfo.parseDcbInfo(new RecListBag(new JSONObject(
                "{\"dcbInfo\":{\"CarrierBillingType\":3,\"OTPKey\":[\"a\",\"b\"],"
                + "\"tipsArray\":{\"hutchison\":\"H\",\"indosat\":\"I\",\"xl\":\"X\"}}}")));
        assertEquals(3, info.carrierBillingType);
        assertArrayEquals(new String[] {"a", "b"}, info.otpKeys);
        assertEquals("X", info.getTip("xl"));
        assertEquals("H", info.getTip("hutchison"));
        assertNull(info.getTip("telkomsel"));
        assertEquals("", info.getTip(""));
        assertEquals("", new DcbInfo(1).getTip("xl")); // no tips
        assertNull(DcbInfo.parseDcbInfo(new RecListBag(new JSONObject("{\"status\":\"200\"}"))));

        assertEquals("1234", info.getSuggestedCode("xl"));
        assertEquals("BELI 123", info.getSuggestedCode("indosat"));
        assertEquals("BUY 1234", info.getSuggestedCode("hutchison"));
        assertEquals("1234", info.getSuggestedCode("smartfren"));
        assertEquals("", info.getSuggestedCode("telkomsel"));
    }

    @Test
    public void taskStorageSavesAndLoads() {
        Map<String, Long> tasks = new LinkedHashMap<>();
        tasks.put("install", 1700000000000L);
        tasks.put("open", 5L);
        assertTrue(TaskStorage.loadTasks(app()).isEmpty());
        TaskStorage.saveTasks(app(), tasks);
        assertEquals(tasks, TaskStorage.loadTasks(app()));

        TaskStorage.saveTasks(app(), new HashMap<>()); // the last task removed: none comes back
        assertTrue(TaskStorage.loadTasks(app()).isEmpty());
    }
}
