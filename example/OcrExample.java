import cn.melnorex.sdk.ocr.OcrClient;
import cn.melnorex.sdk.ocr.OcrSdkConfig;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;

/**
 * Runs one OCR call and prints its reply as JSON. Arguments: baseUrl, clientId, clientSecret, a kind
 * (signature, general, idcard, stamp or waybill) and an image file.
 */
public class OcrExample {
    public static void main(String[] args) throws Exception {
        OcrSdkConfig config = new OcrSdkConfig();
        config.setBaseUrl(args[0]);
        config.setClientId(args[1]);
        config.setClientSecret(args[2]);
        OcrClient client = new OcrClient(config);
        File image = new File(args[4]);
        Object reply = switch (args[3]) {
            case "signature" -> client.signature(image);
            case "general" -> client.general(image);
            case "idcard" -> client.idcard(image);
            case "stamp" -> client.stamp(image);
            case "waybill" -> client.waybill(image);
            default -> throw new IllegalArgumentException("unknown kind: " + args[3]);
        };
        System.out.println(new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(reply));
    }
}
