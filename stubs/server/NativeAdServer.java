/*
 * Stand-in for the native-ad server (com.fenvirix.appunion.sdk): a plain HTTP server on loopback
 * answering from native-ads.json and files/ beside this file. It hands out the ad list, takes the
 * show and click reports, and serves the files the ads name (video, APK, landing and draw pages).
 * Image URLs in the ad list are only names (the SDK reports their md5); they are not served.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class NativeAdServer {

    private final HttpServer server;
    private final File dir;
    private final List<String> requests = new ArrayList<>();

    private NativeAdServer(File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    /** Starts on a free loopback port with the data in stubs/server (the project's directory). */
    public static NativeAdServer start() throws IOException {
        return new NativeAdServer(new File("stubs/server"));
    }

    /** The base URL, for the system property appunion.server.url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Every request received so far, as "path?query", in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The requests received so far whose path starts with prefix. */
    public synchronized List<String> requests(String prefix) {
        List<String> out = new ArrayList<>();
        for (String request : requests) {
            if (request.startsWith(prefix)) {
                out.add(request);
            }
        }
        return out;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        synchronized (this) {
            requests.add(query == null ? path : path + "?" + query);
        }
        if (path.equals("/native/ads")) {
            String ads = new String(Files.readAllBytes(new File(dir, "native-ads.json").toPath()), StandardCharsets.UTF_8);
            send(exchange, 200, "application/json", ads.replace("${base}", url()).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/report/show") || path.equals("/report/click")) {
            send(exchange, 200, "application/json", "{\"code\":0}".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/draw")) {
            sendFile(exchange, "draw.html");
        } else if (path.startsWith("/files/")) {
            sendFile(exchange, path.substring("/files/".length()));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void sendFile(HttpExchange exchange, String name) throws IOException {
        File file = new File(new File(dir, "files"), name);
        if (name.contains("/") || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = name.endsWith(".html") ? "text/html; charset=utf-8"
                : name.endsWith(".mp4") ? "video/mp4"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
