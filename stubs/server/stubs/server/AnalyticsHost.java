// Part of the stub server (stubs/), standing in for the SDK's analytics server; not the real server.
package stubs.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * The SDK's analytics server (host analytics.sdk.example), as com.beldedor.analytics.ApiClient
 * talks to it.
 * <ul>
 * <li>POST /register (JSON body): hands out a user id, "u1", "u2", ... one per android_id and
 * package; statusCode 200 for a new user, 201 for a known one. Every attempt is kept in channel
 * "analytics_register": the request's JSON plus "userId" (or "refused": true).</li>
 * <li>POST /upload?pid=..&amp;cid=..&amp;uid=.. (body: records of ConsentChecker.encodeEvent joined
 * without separator): keeps one JSON per event in channel "analytics_events" ({"type", "date",
 * "net", "key", "value" decoded from the Encoder's Base64, "uid", "pid", "cid"}) and answers
 * {"content":"ok","date":server clock}. Every upload request also keeps its number of records in
 * channel "analytics_uploads" ("refused" when refused).</li>
 * <li>POST /referrer (JSON body): kept in channel "analytics_referrer" (refused ones with
 * "refused": true), answers "ok".</li>
 * </ul>
 * Settings read from server.config: "analytics_refuse" ("1", "true" or "all" refuses every request;
 * otherwise the requests whose name it contains: "register", "upload", "referrer"),
 * "analytics_clock_offset" (ms added to the server clock in the upload answer),
 * "analytics_ext_key" (the password to decrypt records encoded with one; without it an encrypted
 * record is kept as {"encrypted": body}).
 */
public class AnalyticsHost implements HostHandler {

    private final AtomicInteger nextUser = new AtomicInteger(1);
    private final Map<String, String> users = new ConcurrentHashMap<>();

    public AnalyticsHost() {
    }

    @Override
    public byte[] handle(StubServer server, String method, String path, String query, byte[] body) throws Exception {
        String text = body == null ? "" : new String(body, StandardCharsets.UTF_8);
        String answer;
        switch (path) {
        case "/register":
            answer = register(server, text);
            break;
        case "/upload":
            answer = upload(server, query, text);
            break;
        case "/referrer":
            answer = referrer(server, text);
            break;
        default:
            return null;
        }
        return answer.getBytes(StandardCharsets.UTF_8);
    }

    private String register(StubServer server, String text) throws Exception {
        JSONObject request = new JSONObject(text);
        if (refuses(server, "register")) {
            request.put("refused", true);
            server.keep("analytics_register", request.toString());
            return new JSONObject().put("success", false).put("statusCode", 403).toString();
        }
        String device = request.optString("android_id") + "/" + request.optString("package");
        boolean isNew = !users.containsKey(device);
        String userId = users.computeIfAbsent(device, d -> "u" + nextUser.getAndIncrement());
        request.put("userId", userId);
        server.keep("analytics_register", request.toString());
        return new JSONObject().put("success", true).put("userId", userId).put("statusCode", isNew ? 200 : 201).toString();
    }

    private String upload(StubServer server, String query, String text) throws Exception {
        if (refuses(server, "upload")) {
            server.keep("analytics_uploads", "refused");
            return new JSONObject().put("content", "refused").toString();
        }
        Map<String, String> params = parseQuery(query);
        // Decode every record first, so a malformed upload keeps nothing and is not accepted.
        List<JSONObject> events = new ArrayList<>();
        int pos = 0;
        while (pos < text.length()) {
            int colon = text.indexOf(':', pos);
            if (colon < 0) {
                return new JSONObject().put("content", "bad_record").toString();
            }
            int length = Integer.parseInt(text.substring(pos, colon));
            String record = text.substring(colon + 1, colon + 1 + length);
            pos = colon + 1 + length;
            JSONObject event = decodeRecord(server, record);
            event.put("uid", params.getOrDefault("uid", ""));
            event.put("pid", params.getOrDefault("pid", ""));
            event.put("cid", params.getOrDefault("cid", ""));
            events.add(event);
        }
        for (JSONObject event : events) {
            server.keep("analytics_events", event.toString());
        }
        server.keep("analytics_uploads", String.valueOf(events.size()));
        return new JSONObject().put("content", "ok").put("date", System.currentTimeMillis() + clockOffset(server)).toString();
    }

    private String referrer(StubServer server, String text) throws Exception {
        if (refuses(server, "referrer")) {
            server.keep("analytics_referrer", new JSONObject(text).put("refused", true).toString());
            return "refused";
        }
        server.keep("analytics_referrer", text);
        return "ok";
    }

    /**
     * One record body: "0" + Base64(JSON) or "1" + Base64(IV + AES/CBC(JSON)) under the first 16
     * bytes of SHA-256(password). The event's value, Base64 of UTF-8 text, is decoded.
     */
    private JSONObject decodeRecord(StubServer server, String record) throws Exception {
        byte[] data = Base64.getDecoder().decode(record.substring(1));
        if (record.charAt(0) == '1') {
            String password = server.config("analytics_ext_key");
            if (password == null) {
                return new JSONObject().put("encrypted", record);
            }
            byte[] secret = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)), 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret, "AES"), new IvParameterSpec(data, 0, 16));
            data = cipher.doFinal(data, 16, data.length - 16);
        }
        JSONObject event = new JSONObject(new String(data, StandardCharsets.UTF_8));
        String value = event.optString("value", "");
        try {
            event.put("value", new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException notBase64) {
            // kept as sent
        }
        return event;
    }

    private static boolean refuses(StubServer server, String request) {
        String refuse = server.config("analytics_refuse");
        if (refuse == null || refuse.isEmpty()) {
            return false;
        }
        return refuse.equals("1") || refuse.equalsIgnoreCase("true") || refuse.equalsIgnoreCase("all") || refuse.contains(request);
    }

    private static long clockOffset(StubServer server) {
        try {
            return Long.parseLong(server.config("analytics_clock_offset"));
        } catch (Exception e) {
            return 0;
        }
    }

    private static Map<String, String> parseQuery(String query) throws Exception {
        Map<String, String> params = new HashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}
