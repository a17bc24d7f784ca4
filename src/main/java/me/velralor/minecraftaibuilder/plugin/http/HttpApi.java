package me.velralor.minecraftaibuilder.plugin.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.velralor.minecraftaibuilder.libs.gson.Gson;
import me.velralor.minecraftaibuilder.libs.gson.GsonBuilder;
import me.velralor.minecraftaibuilder.libs.gson.JsonElement;
import me.velralor.minecraftaibuilder.libs.gson.JsonObject;
import me.velralor.minecraftaibuilder.libs.gson.JsonParseException;
import me.velralor.minecraftaibuilder.libs.gson.JsonParser;
import me.velralor.minecraftaibuilder.plugin.CallContext;
import me.velralor.minecraftaibuilder.plugin.mcp.McpEndpoint;
import me.velralor.minecraftaibuilder.plugin.tools.ToolRegistry;

/**
 * Local HTTP endpoint. Four routes:
 * <ul>
 *   <li>{@code POST /mcp} — the MCP agent surface</li>
 *   <li>{@code POST /api/{tool}} — direct REST endpoint for one tool</li>
 *   <li>{@code GET /api/tools} — names of the registered tools</li>
 *   <li>{@code GET /api/health}</li>
 * </ul>
 * Every request except the health check needs the configured bearer token,
 * compared in constant time. Requests from non-local browser origins are refused.
 */
public final class HttpApi {

    /** largest request body accepted, in bytes. */
    private static final int MAX_BODY = 16 * 1024 * 1024;

    private final String bind;
    private final int port;
    /**
     * Stored as the whole expected header, so a single byte comparison checks both the scheme and
     * the secret.
     */
    private final byte[] token;
    private final McpEndpoint mcp;
    private final ToolRegistry tools;
    private final RestApi api;
    private final Logger logger;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private HttpServer server;
    private ExecutorService executor;

    public HttpApi(String bind, int port, String token, McpEndpoint mcp, ToolRegistry tools, Logger logger) {
        this.bind = bind;
        this.port = port;
        // An empty configured token still means a header of "Bearer " must match exactly.
        this.token = ("Bearer " + token).getBytes(StandardCharsets.UTF_8);
        this.mcp = mcp;
        this.tools = tools;
        this.api = new RestApi(tools);
        this.logger = logger;
    }

    public void start() throws IOException {
        // A backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(bind, port), 0);
        // Small fixed pool of daemon threads.
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "AIBuilder-HTTP");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/mcp", this::guarded);
        // Every path under /api/ comes here, including /api/health, which guarded answers before
        // the token check.
        server.createContext("/api/", this::guarded);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    /**
     * Top-level handler for both contexts, /mcp and /api/: health check, token and origin checks,
     * then dispatch. Exceptions are logged and turned into a generic 500 so
     * internal detail does not reach the caller.
     */
    private void guarded(HttpExchange ex) throws IOException {
        // Closing the exchange on every path frees the connection even after an early return; it
        // is closed in finally, after the catch has sent its 500.
        try {
            String path = ex.getRequestURI().getPath();

            // Health check is intentionally unauthenticated and reveals nothing.
            if (path.equals("/api/health")) {
                send(ex, 200, "{\"ok\":true}");
                return;
            }
            // The token is checked before the Origin, so a request lacking the token gets 401
            // whatever its origin.
            if (!authorised(ex)) {
                send(ex, 401, "{\"error\":\"missing or wrong bearer token\"}");
                return;
            }
            // Only requests without an Origin, or from a local one, get through.
            if (!originAllowed(ex)) {
                send(ex, 403, "{\"error\":\"origin not allowed\"}");
                return;
            }

            // Any other /mcp... path falls to handleApi, because the context matches on prefix.
            if (path.equals("/mcp")) handleMcp(ex);
            else handleApi(ex, path.substring("/api/".length()));
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "HTTP request failed", e);
            try {
                send(ex, 500, "{\"error\":\"internal error; see the server log\"}");
            } catch (IOException | RuntimeException ignored) {
                // Headers may already be out, or the socket is gone. The request
                // is over either way and there is nothing left to report it to.
            }
        } finally {
            ex.close();
        }
    }

    private void handleMcp(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            ex.getResponseHeaders().add("Allow", "POST");
            send(ex, 405, "");
            return;
        }
        JsonElement body;
        try {
            body = readJson(ex);
        } catch (JsonParseException | IllegalStateException e) {
            // JSON-RPC parse error code, with id null because the request id could not be read.
            send(ex, 400, "{\"jsonrpc\":\"2.0\",\"id\":null,\"error\":{\"code\":-32700,\"message\":\"parse error\"}}");
            return;
        }
        // Runs with the call source set to MCP.
        JsonElement response = CallContext.withSource("mcp", () -> mcp.handle(body));
        if (response == null) {
            // Per JSON-RPC, a notification gets no response object, so only the status goes out.
            send(ex, 202, "");
        } else {
            send(ex, 200, gson.toJson(response));
        }
    }

    private void handleApi(HttpExchange ex, String name) throws IOException {
        if (name.equals("tools") && ex.getRequestMethod().equals("GET")) {
            send(ex, 200, gson.toJson(api.list().body()));
            return;
        }
        if (!ex.getRequestMethod().equals("POST")) {
            send(ex, 405, "{\"error\":\"use POST /api/<tool>\"}");
            return;
        }
        // Unknown names get a 404; a body that is not JSON gets a 400.
        if (!tools.has(name)) {
            // Double quotes are removed so the name cannot break out of the hand-built JSON
            // string.
            send(ex, 404, "{\"error\":\"unknown tool '" + name.replace("\"", "") + "'\"}");
            return;
        }
        JsonObject args;
        try {
            JsonElement body = readJson(ex);
            // A valid body that is not an object, such as an array or null, runs the tool with no
            // arguments.
            args = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            send(ex, 400, "{\"error\":\"body must be a JSON object\"}");
            return;
        }
        // Runs with the call source set to the REST endpoint.
        RestApi.Response r = CallContext.withSource("rest", () -> api.call(name, args));
        send(ex, r.status(), gson.toJson(r.body()));
    }

    private boolean authorised(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        // isEqual compares in time that does not depend on where the bytes first differ, so timing
        // does not reveal how much of the token matched.
        return header != null && MessageDigest.isEqual(token, header.getBytes(StandardCharsets.UTF_8));
    }

    // A file:-served page has Origin "null" (opaque); non-local http(s) browser pages
    // carry their scheme://host and fail this check. Local agents send no Origin.
    private static boolean originAllowed(HttpExchange ex) {
        String origin = ex.getRequestHeaders().getFirst("Origin");
        // A literal "null" Origin, from file pages and sandboxed frames, is let through along with
        // no Origin at all.
        if (origin == null || origin.equals("null")) return true;
        try {
            String host = URI.create(origin).getHost();
            // Depending on the JDK, getHost may give an IPv6 literal with or without brackets, so
            // both forms are accepted.
            return host != null && (host.equals("localhost") || host.equals("127.0.0.1")
                    || host.equals("[::1]") || host.equals("::1"));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static JsonElement readJson(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            // Reading one byte over the limit is how an oversized body is told apart from one of
            // exactly MAX_BODY.
            byte[] body = in.readNBytes(MAX_BODY + 1);
            // Thrown as a parse error, so callers answer 400 just as for bad JSON.
            if (body.length > MAX_BODY) throw new JsonParseException("body too large");
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 0) {
            ex.getResponseHeaders().set("Content-Type", "application/json");
        }
        // A length of -1 means no body; 0 would mean chunked encoding instead.
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
