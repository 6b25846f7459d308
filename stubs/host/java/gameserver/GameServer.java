// Stand-in for the game's servers and the ad server: a small HTTP server on 127.0.0.1 over a folder.
// - GET /<file>: the file, or from a "Range: bytes=N-" offset on (206); 404 where it is missing. Files
//   under whole/ are always sent whole (200), as by a server that ignores Range.
// - POST /refresh: the ad server. It checks the request's Content-Hash (HMAC-SHA256 of the body with the
//   shared secret, in hex) and answers, signed the same way, with ServerTime and the sections of campaign.json
//   (JSON by module name) for the modules the query names.
// - POST /echo answers {"echo": body} with a Content-Hash; POST /unsigned answers the same without one.
// - /status/<code> answers that status, for the error paths.
// Each request is recorded in requests as "METHOD /path[ Range][ body]".
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class GameServer implements Closeable, HttpHandler {
    public final File root;
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final String secret;
    private final HttpServer server;

    public GameServer(File root, String secret) throws IOException {
        this.root = root;
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestMethod() + " " + path + (range != null ? " " + range : "") + (body.isEmpty() ? "" : " " + body));
            if (path.startsWith("/status/")) {
                send(exchange, Integer.parseInt(path.substring("/status/".length())), new byte[0]);
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                serveFile(exchange, new File(root, path.substring(1)), path.startsWith("/whole/") ? null : range);
            } else if ("/refresh".equals(path)) {
                refresh(exchange, body);
            } else {
                String answer = new JSONObject().put("echo", body).toString();
                if ("/echo".equals(path)) {
                    exchange.getResponseHeaders().set("Content-Hash", sign(answer));
                }
                send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(exchange, 400, new byte[0]);
        } finally {
            exchange.close();
        }
    }

    private void serveFile(HttpExchange exchange, File file, String range) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        byte[] content = Files.readAllBytes(file.toPath());
        if (range != null && range.matches("bytes=\\d+-")) {
            int from = Math.min(content.length, Integer.parseInt(range.substring(6, range.length() - 1)));
            byte[] rest = new byte[content.length - from];
            System.arraycopy(content, from, rest, 0, rest.length);
            send(exchange, 206, rest);
        } else {
            send(exchange, 200, content);
        }
    }

    private void refresh(HttpExchange exchange, String body) throws IOException, JSONException {
        if (!sign(body).equalsIgnoreCase(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Hash")))) {
            send(exchange, 403, new byte[0]);
            return;
        }
        File campaignFile = new File(root, "campaign.json");
        JSONObject campaign = campaignFile.isFile()
                ? new JSONObject(new String(Files.readAllBytes(campaignFile.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
        JSONObject modules = new JSONObject(body).getJSONObject("Modules");
        JSONObject answer = new JSONObject().put("ServerTime", System.currentTimeMillis() / 1000);
        for (Iterator<String> names = modules.keys(); names.hasNext(); ) {
            String name = names.next();
            if (campaign.has(name)) {
                answer.put(name, campaign.get(name));
            }
        }
        String text = answer.toString();
        exchange.getResponseHeaders().set("Content-Hash", sign(text));
        send(exchange, 200, text.getBytes(StandardCharsets.UTF_8));
    }

    public String sign(String body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(body.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream output = exchange.getResponseBody();
            output.write(body);
            output.close();
        }
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = input.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, read);
        }
        return bytes.toByteArray();
    }
}
