/*
 * Uploads an image file to one of several OCR endpoints and maps the reply onto a nested response
 * class. Each public recognition method passes a fixed path and result type to postImage, which
 * gets a bearer token from the shared TokenClient, joins the path to the configured base URL and
 * sends the file bytes as a multipart part named image. The TokenClient is built from the same
 * config, so tokens come from the same base URL.
 */
package cn.melnorex.sdk.ocr;

import cn.melnorex.sdk.ocr.http.HttpUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

public class OcrClient {

    private final OcrSdkConfig config;
    /**
     * Created once per client, so every recognition call through this instance reuses the same
     * cached token.
     */
    private final TokenClient tokenClient;

    public OcrClient(OcrSdkConfig config) {
        this.config = config;
        this.tokenClient = new TokenClient(config);
    }

    /**
     * Requests a new token even if the cached one is still valid, and later uploads use it.
     */
    public OAuthToken refreshToken() {
        return tokenClient.refresh();
    }

    public OcrSignatureResp signature(File image) {
        return postImage("/v1/ocr/handwrittenSignature", image, OcrSignatureResp.class);
    }

    public OcrSignatureResp general(File image) {
        return postImage("/v1/ocr/general", image, OcrSignatureResp.class);
    }

    public OcrIdcardResp idcard(File image) {
        return postImage("/v1/ocr/idcard", image, OcrIdcardResp.class);
    }

    public OcrStampResp stamp(File image) {
        return postImage("/v1/ocr/stamp", image, OcrStampResp.class);
    }

    public OcrWaybillResp waybill(File image) {
        return postImage("/v1/ocr/waybill", image, OcrWaybillResp.class);
    }

    /**
     * Reads the whole file into memory before sending. Any failure in reading the file, getting
     * the token or the HTTP call is rethrown as an unchecked RuntimeException with the original as
     * its cause.
     */
    private <T> T postImage(String path, File image, Class<T> clazz) {
        try {
            String token = tokenClient.getAccessToken();
            // A base of "api/" becomes "api" before the path is appended, which avoids a double
            // slash. A null base URL becomes empty, which leaves only the path.
            String url = trim(config.getBaseUrl()) + path;
            Map<String, String> headers = HttpUtil.bearer(token);
            return HttpUtil.postMultipart(url, headers, "image", image.getName(), Files.readAllBytes(image.toPath()), clazz);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes just one trailing slash, so "a//" becomes "a/".
     */
    private String trim(String s) {
        if (s == null) return "";
        if (s.endsWith("/")) return s.substring(0, s.length() - 1);
        return s;
    }

    /**
     * Returned by both the handwritten signature and general endpoints. Public field names match
     * the reply keys directly.
     */
    public static class OcrSignatureResp {
        public List<OcrWordsResult> words_result;
        public Integer words_result_num;
        public String log_id;
        public Long duration;
        public String type;
    }

    public static class OcrWordsResult {
        public String words;
        public List<int[]> vertices_location;
        public List<int[]> location;
        public double probability;
        public String direction;
    }

    public static class OcrIdcardResp {
        public Integer words_result_num;
        public List<OcrIdcardField> fields;
        public String log_id;
        public Long duration;
        public String type;
    }

    public static class OcrIdcardField {
        public String name;
        public String value;
        public List<int[]> location;
        public double probability;
    }

    public static class OcrStampResp {
        public List<OcrStampItem> result;
        public Integer result_num;
        public String log_id;
        public Long duration;
        public String type;
    }

    public static class OcrStampItem {
        public String text;
        public String type;
        public List<int[]> location;
        public double probability;
    }

    public static class OcrWaybillResp {
        public String waybillNumber;
        public String barCode;
        public String threeSegmentCode;
        public String senderName;
        public String senderAddr;
        public String senderPhone;
        public String recipientName;
        public String recipientAddr;
        public String recipientPhone;
        public String log_id;
        public Long duration;
        public String type;
    }
}
