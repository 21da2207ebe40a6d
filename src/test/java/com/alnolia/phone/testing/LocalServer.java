package com.alnolia.phone.testing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A local HTTP server for the tests. With {@link #asProxy()} the JVM's proxy setting points the
 * code's own *.example URLs at it; a route matches the request's full URL or its path.
 */
public class LocalServer implements AutoCloseable {

    /** One request as the server saw it. */
    public static class Request {
        public String method;
        public String url;
        public Map<String, List<String>> headers;
        public String body;

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                // Matches header names case-insensitively, skips a null key, and returns the first
                // value of the matching name.
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }
    }

    /**
     * A canned reply. headers alternates names and values, as passed to serve.
     */
    private static class Route {
        int status;
        String type;
        byte[] body;
        String[] headers;
    }

    /**
     * A copy-on-write list, because the server's handler thread adds to it while tests read it.
     */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final HttpServer server;

    public LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, which port() reads back. A backlog of 0 uses
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:port + path */
    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    /** Routes the code's own URLs here: the JVM's standard proxy setting. */
    public LocalServer asProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
        // An empty list lets no host skip the proxy.
        System.setProperty("http.nonProxyHosts", "");
        return this;
    }

    public LocalServer serve(String urlOrPath, String type, String body, String... headers) {
        return serve(urlOrPath, 200, type, body.getBytes(StandardCharsets.UTF_8), headers);
    }

    public LocalServer serve(String urlOrPath, int status, String type, byte[] body, String... headers) {
        Route route = new Route();
        route.status = status;
        route.type = type;
        route.body = body;
        route.headers = headers;
        // Serving the same key again replaces the earlier route.
        routes.put(urlOrPath, route);
        return this;
    }

    /** The requests whose URL contains the text. */
    public List<Request> requestsTo(String part) {
        List<Request> found = new CopyOnWriteArrayList<>();
        for (Request r : requests) {
            // A substring match, so the text /collect also matches a URL that has it anywhere,
            // including in the query.
            if (r.url.contains(part)) {
                found.add(r);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        String uri = exchange.getRequestURI().toString();
        // Through the proxy, the request line carries an absolute URL. A direct request carries
        // only the path, so the Host header is prepended to give the same form in both cases.
        request.url = uri.startsWith("http") ? uri
                : "http://" + exchange.getRequestHeaders().getFirst("Host") + uri;
        request.headers = exchange.getRequestHeaders();
        request.body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        requests.add(request);
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        Route route = routes.get(request.url);
        if (route == null) {
            route = routes.get(query == null ? path : path + "?" + query);
        }
        if (route == null) {
            route = routes.get(path);
        }
        if (route == null) {
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // The i + 1 bound drops a trailing name that has no value.
        for (int i = 0; i + 1 < route.headers.length; i += 2) {
            exchange.getResponseHeaders().add(route.headers[i], route.headers[i + 1]);
        }
        if (route.type != null) {
            exchange.getResponseHeaders().set("Content-Type", route.type);
        }
        boolean head = "HEAD".equals(request.method);
        // a file server answers a byte range, e.g. the downloader's "bytes=0-0" and "bytes=0-"
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = 0;
        int to = route.body.length - 1;
        int status = route.status;
        // Example for a 10-byte body: bytes=0-0 gives from 0 and to 0, Content-Range bytes 0-0/10
        // and a one-byte body. bytes=3- gives bytes 3-9/10 and seven bytes. An end past the body
        // is clamped to its last byte.
        if (range != null && status == 200 && range.matches("bytes=\\d+-\\d*")) {
            String[] ends = range.substring(6).split("-", -1);
            from = Integer.parseInt(ends[0]);
            to = ends[1].isEmpty() ? to : Math.min(to, Integer.parseInt(ends[1]));
            status = 206;
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + to + "/" + route.body.length);
        }
        // HEAD sends -1 so that no body follows. Otherwise the length is the size of the range, to
        // + 1 - from.
        exchange.sendResponseHeaders(status, head ? -1 : to + 1 - from);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(route.body, from, to + 1 - from);
            }
        }
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 at the end of the stream, and the > 0 test also stops on a zero-length
        // read.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Override
    public void close() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // Clearing the host above turns off the proxy for later connections. stop(0) closes the
        // server without waiting for exchanges still in progress.
        server.stop(0);
    }
}
