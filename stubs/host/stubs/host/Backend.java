package stubs.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's backend (not in this repo): an HTTP server on 127.0.0.1 that records
 * each request. It answers order/reported and gamerecord/record with success. As the analysis
 * licence server it always refuses user/analysis/auth and user/analysis/renew: code 401
 * "Unauthorized" without an access token, a plain refusal with one. Other paths are 404.
 */
public final class Backend {
    private static final String SUCCESS = "{\"code\":200,\"message\":\"success\",\"data\":null}";
    private static final String UNAUTHORIZED = "{\"code\":401,\"message\":\"Unauthorized\",\"data\":null}";
    private static final String REFUSED = "{\"code\":403,\"message\":\"analysis licence refused\",\"data\":null}";

    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public Backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL the app's API paths hang off. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    /** The requests since the last take, as "POST path body". */
    public List<String> take() {
        List<String> out = new ArrayList<>(requests);
        requests.removeAll(out);
        return out;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/api/", "");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(exchange.getRequestMethod() + " " + path + " " + body);
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        String answer;
        switch (path) {
            case "order/reported":
            case "gamerecord/record":
                answer = SUCCESS;
                break;
            case "user/analysis/auth":
            case "user/analysis/renew":
                answer = token == null || token.isEmpty() ? UNAUTHORIZED : REFUSED;
                break;
            default:
                answer = null;
        }
        byte[] bytes = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer == null ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
