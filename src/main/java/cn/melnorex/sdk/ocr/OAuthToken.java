package cn.melnorex.sdk.ocr;

/**
 * A bearer token as TokenClient received it; expiresAt is in epoch milliseconds.
 */
public class OAuthToken {
    private String accessToken;
    private String refreshToken;
    private String tokenType;
    private String scope;
    private long expiresAt;

    public String getAccessToken() { return accessToken; }
    public void setAccessToken(String accessToken) { this.accessToken = accessToken; }
    public void setRefreshToken(String refreshToken) { this.refreshToken = refreshToken; }
    public void setTokenType(String tokenType) { this.tokenType = tokenType; }
    public void setScope(String scope) { this.scope = scope; }
    public void setExpiresAt(long expiresAt) { this.expiresAt = expiresAt; }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAt;
    }
}
