/*
 * Obtains and caches an access token using the client-credentials grant against the configured
 * base URL. getToken returns the cached token until it reports expiry and then requests a new one,
 * while refresh always requests one. The public accessors synchronize on the instance, so
 * concurrent callers share one cached token. The token endpoint replies with an envelope whose
 * code must be 0, and the token fields sit under data.
 */
package cn.melnorex.sdk.ocr;

import cn.melnorex.sdk.ocr.http.HttpUtil;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

public class TokenClient {
    private final OcrSdkConfig config;
    /**
     * Null until the first request, replaced by each new request and never cleared.
     */
    private OAuthToken cached;

    public TokenClient(OcrSdkConfig config) {
        this.config = config;
    }

    /**
     * Also synchronized, and reentrant locking lets it call getToken on the same thread.
     */
    public synchronized String getAccessToken() {
        return getToken().getAccessToken();
    }

    public synchronized OAuthToken getToken() {
        if (cached != null && !cached.isExpired()) {
            return cached;
        }
        cached = requestToken();
        return cached;
    }

    public synchronized OAuthToken refresh() {
        cached = requestToken();
        return cached;
    }

    private String trim(String s) {
        if (s == null) return "";
        if (s.endsWith("/")) return s.substring(0, s.length() - 1);
        return s;
    }

    /**
     * Returns null for a missing or JSON-null field, rather than the text "null" that asText would
     * give.
     */
    private String text(JsonNode node, String field) {
        return node.has(field) && !node.get(field).isNull() ? node.get(field).asText() : null;
    }

    public static class AccessTokenResp {
        @JsonProperty("access_token")
        public String accessToken;
        @JsonProperty("refresh_token")
        public String refreshToken;
        @JsonProperty("token_type")
        public String tokenType;
        @JsonProperty("expires_in")
        public Long expiresIn;
        public String scope;
    }

    private OAuthToken requestToken() {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("grant_type", "client_credentials");
            params.put("client_id", config.getClientId());
            params.put("client_secret", config.getClientSecret());
            // The scope parameter is sent only when the config has a non-empty scope.
            if (config.getScope() != null && !config.getScope().isEmpty()) {
                params.put("scope", config.getScope());
            }

            String url = trim(config.getBaseUrl()) + "/oauth/2.0/token";
            JsonNode node = HttpUtil.postJson(url, null, params);
            // A non-zero code aborts with the reply's msg text, and the catch below wraps that
            // exception too.
            if (node.get("code").asInt() != 0) {
                throw new IllegalStateException("token error: " + node.get("msg").asText());
            }
            JsonNode dataNode = node.get("data");
            AccessTokenResp data = new AccessTokenResp();
            data.accessToken = text(dataNode, "access_token");
            data.refreshToken = text(dataNode, "refresh_token");
            data.tokenType = text(dataNode, "token_type");
            data.expiresIn = dataNode.has("expires_in") && !dataNode.get("expires_in").isNull()
                    ? dataNode.get("expires_in").asLong() : null;
            data.scope = text(dataNode, "scope");

            OAuthToken token = new OAuthToken();
            token.setAccessToken(data.accessToken);
            token.setRefreshToken(data.refreshToken);
            token.setTokenType(data.tokenType);
            token.setScope(data.scope);
            // expires_in is in seconds: 7200 gives an expiry 7,200,000 ms after now. A missing
            // value sets the expiry to the current time.
            long expiresAt = System.currentTimeMillis() + (data.expiresIn == null ? 0 : data.expiresIn * 1000);
            token.setExpiresAt(expiresAt);
            return token;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
