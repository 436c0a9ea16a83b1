package cn.melnorex.sdk.ocr;

/**
 * Where the OCR service is and the client credentials that TokenClient sends to it.
 */
public class OcrSdkConfig {
    private String baseUrl;
    private String clientId;
    private String clientSecret;
    private String scope;

    public String getBaseUrl() { return baseUrl; }
    public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }
    public String getClientId() { return clientId; }
    public void setClientId(String clientId) { this.clientId = clientId; }
    public String getClientSecret() { return clientSecret; }
    public void setClientSecret(String clientSecret) { this.clientSecret = clientSecret; }
    public String getScope() { return scope; }
    public void setScope(String scope) { this.scope = scope; }
}
