package cn.melnorex.sdk.ocr;

import cn.melnorex.sdk.ocr.stub.OcrServiceStub;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class OcrClientTest {
    static OcrServiceStub stub;
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        stub = new OcrServiceStub(0, "id", "secret");
    }

    @AfterAll
    static void stop() {
        stub.stop();
    }

    static OcrSdkConfig config(String baseUrlEnd, String secret) {
        OcrSdkConfig config = new OcrSdkConfig();
        config.setBaseUrl("http://127.0.0.1:" + stub.getPort() + baseUrlEnd);
        config.setClientId("id");
        config.setClientSecret(secret);
        return config;
    }

    static File image() throws Exception {
        return Files.writeString(dir.resolve("image.txt"), "waybillNumber: W1\nsenderName: Li\n").toFile();
    }

    @Test
    void tokenIsCachedUntilRefreshed() {
        TokenClient tokens = new TokenClient(config("", "secret"));
        String token = tokens.getAccessToken();
        assertEquals(token, tokens.getAccessToken());
        assertNotEquals(token, tokens.refresh().getAccessToken());
    }

    @Test
    void eachEndpointReadsTheImageLines() throws Exception {
        OcrClient client = new OcrClient(config("", "secret"));
        File image = image();
        OcrClient.OcrSignatureResp signature = client.signature(image);
        assertEquals("handwrittenSignature", signature.type);
        assertEquals("senderName: Li", signature.words_result.get(1).words);
        assertEquals("general", client.general(image).type);
        OcrClient.OcrIdcardField field = client.idcard(image).fields.get(1);
        assertEquals("senderName=Li", field.name + "=" + field.value);
        assertEquals(2, client.stamp(image).result_num);
        OcrClient.OcrWaybillResp waybill = client.waybill(image);
        assertEquals("W1 Li", waybill.waybillNumber + " " + waybill.senderName);
    }

    @Test
    void errorPaths() throws Exception {
        File image = image();
        RuntimeException wrongSecret = assertThrows(RuntimeException.class,
                () -> new OcrClient(config("", "wrong")).general(image));
        assertTrue(wrongSecret.getMessage().contains("token error: invalid client"));
        OcrClient client = new OcrClient(config("/", "secret"));
        assertThrows(RuntimeException.class, () -> client.general(dir.resolve("missing.txt").toFile()));
        assertEquals(2, client.general(image).words_result_num);
    }
}
