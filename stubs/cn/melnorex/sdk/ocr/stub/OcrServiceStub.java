/*
 * Stand-in for the OCR service, which can't be had here. It issues tokens to one client and answers
 * the five OCR endpoints, but does no image recognition: an "image" is read as UTF-8 text, and each
 * of its lines is one recognised line.
 */
package cn.melnorex.sdk.ocr.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class OcrServiceStub {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final Set<String> bearers = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    /**
     * Listens on 127.0.0.1 at port (0 picks a free one) and accepts one client id and secret.
     */
    public OcrServiceStub(int port, String clientId, String clientSecret) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/oauth/2.0/token", ex -> {
            JsonNode body = MAPPER.readTree(ex.getRequestBody());
            ObjectNode reply = MAPPER.createObjectNode();
            if (clientId.equals(body.path("client_id").asText()) && clientSecret.equals(body.path("client_secret").asText())) {
                String token = UUID.randomUUID().toString();
                bearers.add("Bearer " + token);
                reply.put("code", 0).put("msg", "ok").putObject("data").put("access_token", token).put("expires_in", 7200);
            } else {
                reply.put("code", 40001).put("msg", "invalid client");
            }
            send(ex, 200, reply);
        });
        for (String type : List.of("handwrittenSignature", "general", "idcard", "stamp", "waybill")) {
            server.createContext("/v1/ocr/" + type, ex -> recognise(ex, type));
        }
        server.start();
    }

    public int getPort() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private void recognise(HttpExchange ex, String type) throws IOException {
        ObjectNode reply = MAPPER.createObjectNode();
        if (!ex.getRequestURI().getPath().endsWith(type)) {
            send(ex, 404, reply.put("msg", "not found"));
            return;
        }
        if (!bearers.contains(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")))) {
            send(ex, 401, reply.put("msg", "unauthorized"));
            return;
        }
        List<String> lines = imageLines(ex);
        if (type.equals("idcard") || type.equals("waybill")) {
            ArrayNode fields = type.equals("idcard") ? reply.putArray("fields") : null;
            for (String line : lines) {
                String[] kv = line.split(":", 2);
                if (kv.length < 2) continue;
                if (fields == null) reply.put(kv[0].trim(), kv[1].trim());
                else fields.addObject().put("name", kv[0].trim()).put("value", kv[1].trim());
            }
            if (fields != null) reply.put("words_result_num", fields.size());
        } else {
            boolean stamp = type.equals("stamp");
            ArrayNode items = reply.putArray(stamp ? "result" : "words_result");
            lines.forEach(line -> items.addObject().put(stamp ? "text" : "words", line));
            reply.put(stamp ? "result_num" : "words_result_num", lines.size());
        }
        send(ex, 200, reply.put("log_id", UUID.randomUUID().toString()).put("type", type));
    }

    /**
     * The lines of the multipart part named "image"; none when there is no such part.
     */
    private static List<String> imageLines(HttpExchange ex) throws IOException {
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
        String body = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
        Matcher part = Pattern.compile(" name=\"image\".*?\r\n\r\n(.*?)\r\n--" + Pattern.quote(boundary), Pattern.DOTALL).matcher(body);
        return part.find() ? new String(part.group(1).getBytes(ISO_8859_1), UTF_8).lines().toList() : List.of();
    }

    private static void send(HttpExchange ex, int status, ObjectNode reply) throws IOException {
        byte[] body = MAPPER.writeValueAsBytes(reply);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    public static void main(String[] args) throws IOException {
        OcrServiceStub stub = new OcrServiceStub(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("OCR stand-in listening on http://127.0.0.1:" + stub.getPort());
    }
}
