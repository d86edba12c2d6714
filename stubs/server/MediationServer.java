/*
 * Stand-in for the mediation server: a small HTTP server on 127.0.0.1 (ephemeral port) that answers
 * the SDK's JSON POSTs (app/hello, app/waterfall/batch_get, app/report/track, app/grant_gdpr,
 * app/deny_gdpr, app/rtb/hello, app/rtb/notify) from mediation.json beside it, remembers the
 * player's consent, and records every request that reaches it.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MediationServer {

    /** One request that reached the server: its path (e.g. "app/hello") and JSON body. */
    public static final class Request {
        public final String path;
        public final JsonObject body;

        Request(String path, JsonObject body) {
            this.path = path;
            this.body = body;
        }
    }

    private final JsonObject data;
    private final HttpServer http;
    private final List<Request> requests = new ArrayList<>();
    private volatile boolean answering = true;
    private final Set<String> unanswered = ConcurrentHashMap.newKeySet();

    public MediationServer() throws IOException {
        try (Reader reader = new InputStreamReader(MediationServer.class.getResourceAsStream("mediation.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/app/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.start();
    }

    /** The base URL the SDK is pointed at (no trailing slash). */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** While false, every request is recorded and its connection dropped without a reply. */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** The same for one path (e.g. "app/deny_gdpr") alone. */
    public void setAnswering(String path, boolean answering) {
        if (answering) unanswered.remove(path); else unanswered.add(path);
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized List<Request> requests(String path) {
        List<Request> out = new ArrayList<>();
        for (Request r : requests) {
            if (r.path.equals(path)) out.add(r);
        }
        return out;
    }

    public void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        JsonObject body;
        try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            body = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (RuntimeException e) {
            reply(exchange, 400, null);
            return;
        }
        synchronized (this) {
            requests.add(new Request(path, body));
        }
        if (!answering || unanswered.contains(path)) {
            exchange.close();
            return;
        }
        JsonObject answer = "POST".equals(exchange.getRequestMethod()) ? answer(path, body) : null;
        reply(exchange, answer == null ? 404 : 200, answer);
    }

    private synchronized JsonObject answer(String path, JsonObject body) {
        JsonObject out = new JsonObject();
        switch (path) {
            case "app/hello":
                out.add("player", data.get("player").deepCopy());
                out.add("networks", data.get("networks").deepCopy());
                out.add("configs", data.get("configs").deepCopy());
                return out;
            case "app/waterfall/batch_get":
                JsonArray results = new JsonArray();
                JsonObject waterfalls = data.getAsJsonObject("waterfalls");
                for (JsonElement request : body.getAsJsonArray("waterfalls")) {
                    String sid = request.getAsJsonObject().get("sid").getAsString();
                    if (!waterfalls.has(sid)) continue;
                    JsonObject result = waterfalls.getAsJsonObject(sid).deepCopy();
                    result.addProperty("waterfallSid", sid);
                    results.add(result);
                }
                out.add("results", results);
                return out;
            case "app/grant_gdpr":
            case "app/deny_gdpr":
                // The consent the client reports with its grant or denial is what later hellos tell.
                JsonObject player = data.getAsJsonObject("player");
                JsonObject sent = body.getAsJsonObject("player");
                player.add("gdprConsent", sent.get("gdprConsent"));
                player.add("gdprConsentTs", sent.get("gdprConsentTs"));
                out.add("player", player.deepCopy());
                return out;
            case "app/report/track":
            case "app/rtb/hello":
            case "app/rtb/notify":
                return out;
            default:
                return null;
        }
    }

    private static void reply(HttpExchange exchange, int code, JsonObject answer) throws IOException {
        byte[] bytes = (answer == null ? "{}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
