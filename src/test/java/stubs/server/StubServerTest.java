package stubs.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beldedor.testsupport.StubServerRule;
import com.sm.avid.decode.AvidDecode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;

/**
 * The stub server (stubs/), standing in for the hosts the SDK talks to: plain HttpURLConnection
 * requests to the SDK's fixed hosts reach it through the JVM proxy settings.
 */
public class StubServerTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void configHostAnswersEncodedConfigThroughHttpProxy() throws Exception {
        HttpURLConnection conn = post("http://config.sdk.example/?__pkg=x",
                AvidDecode.encodeTextForString("__pkg=x&__os=android", null));
        assertEquals(200, conn.getResponseCode());
        String reply = AvidDecode.decodeTextForString(read(conn.getInputStream()), null);
        assertTrue(reply, reply.startsWith("{\"status\":200,\"data\":\"{"));
        assertTrue(reply.contains("inner_ads_list"));
        assertEquals("__pkg=x&__os=android", stub.server().kept("config_requests").get(0));

        stub.server().setConfig("online_config", null);
        conn = post("http://config.sdk.example/?__pkg=x", AvidDecode.encodeTextForString("a=1", null));
        assertEquals("{\"status\":404}", AvidDecode.decodeTextForString(read(conn.getInputStream()), null));
    }

    @Test
    public void reportHostAnswersThroughConnectTunnel() throws Exception {
        HttpURLConnection conn = post("https://report.example/?__pkg=x&__sdk_ver=1",
                AvidDecode.encodeTextForString("__act=_NEW_CFG_DLD&__pkg=x", null));
        assertEquals(200, conn.getResponseCode());
        assertEquals("{\"status\":200}", read(conn.getInputStream()));
        assertEquals("__act=_NEW_CFG_DLD&__pkg=x", stub.server().kept("report").get(0));

        stub.server().setConfig("report_refuse", "1");
        conn = post("https://report.example/?__pkg=x", AvidDecode.encodeTextForString("b=2", null));
        assertEquals("{\"status\":500}", read(conn.getInputStream()));
        conn = post("https://report.example/?__pkg=x", AvidDecode.encodeTextForString("b=2", null));
        assertEquals("{\"status\":200}", read(conn.getInputStream()));
        assertEquals(3, stub.server().kept("report").size());
    }

    @Test
    public void filesHostServesRangesAndKeepsClicks() throws Exception {
        stub.server().putFile("/inner/a.bin", "0123456789".getBytes(StandardCharsets.UTF_8));
        HttpURLConnection conn = (HttpURLConnection) new URL("http://files.sdk.example/inner/a.bin").openConnection();
        conn.setRequestProperty("Range", "bytes=2-5");
        assertEquals(206, conn.getResponseCode());
        assertEquals("bytes 2-5/10", conn.getHeaderField("Content-Range"));
        assertEquals(4, conn.getContentLengthLong());
        assertArrayEquals("2345".getBytes(StandardCharsets.UTF_8), read(conn.getInputStream()).getBytes(StandardCharsets.UTF_8));

        conn = (HttpURLConnection) new URL("http://files.sdk.example/click?ad=a1").openConnection();
        assertEquals(200, conn.getResponseCode());
        assertEquals("http://files.sdk.example/click?ad=a1", stub.server().kept("clicks").get(0));

        conn = (HttpURLConnection) new URL("http://nowhere.example/").openConnection();
        assertEquals(404, conn.getResponseCode());
    }

    private static HttpURLConnection post(String url, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return conn;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        in.close();
        return out.toString(StandardCharsets.UTF_8);
    }
}
