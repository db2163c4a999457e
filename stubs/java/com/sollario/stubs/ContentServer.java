// Stand-in for the app's content server: serves the sample content folder over HTTP on localhost (not the real server).
package com.sollario.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves files from a content folder on the loopback address.
 *
 * <p>Mapping rule: the URL-decoded request path names a file relative to the content folder
 * (a path with a ".." segment is answered 404). If the request has a query string, the file
 * {@code <path>_<query>} is tried first, where {@code <query>} is the raw query as sent with
 * every character outside {@code [A-Za-z0-9._=-]} replaced by '_'
 * (e.g. {@code /feeds/x.json?a=1&b=2} tries {@code feeds/x.json_a=1_b=2}); if that does not
 * exist, {@code <path>} alone is used. A path naming a directory serves {@code index.json}
 * inside it. Anything else is 404. The Content-Type follows the request path's extension
 * (or index.json), not the query variant's file name.
 *
 * <p>Endpoints registered with {@link #handle} are checked first (longest prefix first, any
 * method); a prefix matches the path itself and anything below it ("/login" matches "/login"
 * and "/login/x"). An endpoint may return null to fall back to the file mapping. GET, HEAD and
 * POST use the file mapping; other methods get 405.
 *
 * <p>Every request is recorded as "METHOD /path?query" (plus " " + body for POST) in
 * {@link #requests()}.
 */
public class ContentServer {
    public static final int DEFAULT_PORT = 8787;

    /** Answers requests under a path prefix; return null to fall back to the file mapping. */
    public interface Endpoint {
        Response answer(String method, String path, String query, String body, File contentDir) throws IOException;
    }

    public static class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(int status, String body) {
            return new Response(status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }

        public static Response text(int status, String body) {
            return new Response(status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private final File contentDir;
    private final Path root;
    private final int port;
    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private ExecutorService executor;

    public ContentServer(File contentDir, int port) {
        this.contentDir = contentDir;
        this.root = contentDir.toPath().toAbsolutePath().normalize();
        this.port = port;
    }

    /** A server with the built-in endpoints registered (/login, /logout, /oauth, /push). */
    public static ContentServer withDefaults(File dir, int port) {
        return new ContentServer(dir, port).handle("/login", new LoginEndpoint())
                .handle("/logout", new LoginEndpoint())
                .handle("/oauth", new OAuthEndpoint())
                .handle("/push", new PushEndpoint());
    }

    public ContentServer handle(String pathPrefix, Endpoint e) {
        endpoints.put(pathPrefix, e);
        return this;
    }

    public ContentServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
        return this;
    }

    public int getPort() {
        return server != null ? server.getAddress().getPort() : port;
    }

    public String baseUrl() {
        return "http://localhost:" + getPort() + "/";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** Requests seen so far, oldest first (a copy). */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange; InputStream in = exchange.getRequestBody()) {
            String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            record(method + " " + exchange.getRequestURI().getRawPath() + (query != null ? "?" + query : "")
                    + ("POST".equals(method) ? " " + body : ""));
            Response r;
            try {
                r = answer(method, path, query, body);
            } catch (Exception e) {
                r = Response.text(500, "error: " + e + "\n");
            }
            exchange.getResponseHeaders().set("Content-Type", r.contentType);
            if ("HEAD".equals(method)) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(r.body.length));
                exchange.sendResponseHeaders(r.status, -1);
            } else {
                exchange.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(r.body);
                }
            }
        }
    }

    private Response answer(String method, String path, String query, String body) throws IOException {
        List<String> prefixes = new ArrayList<>(endpoints.keySet());
        prefixes.sort(Comparator.comparingInt(String::length).reversed());
        for (String prefix : prefixes) {
            if (path.equals(prefix) || path.startsWith(prefix.endsWith("/") ? prefix : prefix + "/")) {
                Response r = endpoints.get(prefix).answer(method, path, query, body, contentDir);
                if (r != null) {
                    return r;
                }
            }
        }
        if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
            return Response.text(405, "method not allowed\n");
        }
        Path file = mapToFile(path, query);
        if (file == null) {
            return Response.text(404, "not found: " + path + "\n");
        }
        // type from the request path (a query variant file has no useful extension), or index.json
        String typeName = file.getFileName().toString().equals("index.json") ? "index.json" : path;
        return new Response(200, contentType(typeName), Files.readAllBytes(file));
    }

    /** The file a request maps to (see the class comment), or null. */
    Path mapToFile(String path, String query) {
        String rel = path.startsWith("/") ? path.substring(1) : path;
        for (String segment : rel.split("/")) {
            if (segment.equals("..")) {
                return null;
            }
        }
        Path found = null;
        if (query != null && !query.isEmpty()) {
            found = existing(rel + "_" + query.replaceAll("[^A-Za-z0-9._=-]", "_"));
        }
        return found != null ? found : existing(rel);
    }

    private Path existing(String rel) {
        try {
            Path p = root.resolve(rel).normalize();
            if (!p.startsWith(root)) {
                return null;
            }
            if (Files.isDirectory(p)) {
                p = p.resolve("index.json");
            }
            return Files.isRegularFile(p) ? p : null;
        } catch (InvalidPathException e) {
            return null;
        }
    }

    static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "json": return "application/json; charset=utf-8";
            case "xml": return "text/xml; charset=utf-8";
            case "html": return "text/html; charset=utf-8";
            case "pdf": return "application/pdf";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            default: return "application/octet-stream";
        }
    }

    private void record(String entry) {
        requests.add(entry);
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "stubs/content");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        ContentServer server = withDefaults(dir, port).start();
        System.out.println("content server on " + server.baseUrl() + " serving " + dir);
    }
}
