package api.auth.sign;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs requests to the AI gateway: each carries the app id, a timestamp and a nonce, and an
 * HMAC-SHA256 of the request (method, path, sorted query, app id, timestamp and those headers)
 * keyed with the app key, so the gateway can tell the app and refuse a changed request.
 */
public class AuthSigner {
    /**
     * The gateway's app id and key; the same placeholders as the speech engine's, to be filled
     * with the account's values.
     */
    public static String[] getCredentials() {
        return new String[]{"YOUR_APP_ID", "YOUR_APP_KEY"};
    }

    public static Map<String, String> generateAuthHeaders(String appId, String appKey, String method, String uri, Map<String, String> queryParams) {
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String nonce = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        Map<String, String> headers = new HashMap<>();
        headers.put("X-AI-GATEWAY-APP-ID", appId);
        headers.put("X-AI-GATEWAY-TIMESTAMP", timestamp);
        headers.put("X-AI-GATEWAY-NONCE", nonce);
        headers.put("X-AI-GATEWAY-SIGNED-HEADERS", "x-ai-gateway-app-id;x-ai-gateway-timestamp;x-ai-gateway-nonce");
        headers.put("X-AI-GATEWAY-SIGNATURE", sign(appKey, method, uri, queryParams, appId, timestamp, nonce));
        return headers;
    }

    public static String sign(String appKey, String method, String uri, Map<String, String> queryParams, String appId, String timestamp, String nonce) {
        StringBuilder query = new StringBuilder();
        if (queryParams != null) {
            for (Map.Entry<String, String> entry : new TreeMap<>(queryParams).entrySet()) {
                query.append(query.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        String text = method + "\n" + uri + "\n" + query + "\n" + appId + "\n" + timestamp + "\n"
                + "x-ai-gateway-app-id:" + appId + "\nx-ai-gateway-timestamp:" + timestamp + "\nx-ai-gateway-nonce:" + nonce;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
