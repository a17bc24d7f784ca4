package me.velralor.minecraftaibuilder.e2e;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import standin.bukkit.StandInServer;

/** The plugin jar and a WorldEdit stand-in in the server stand-in, reached over HTTP as an agent would. */
final class Harness implements AutoCloseable {

    /**
     * Written into config.yml and sent by authed.
     */
    static final String TOKEN = "test-token";
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    final StandInServer server;
    final Path dir;
    final int port;
    /**
     * The JSON-RPC id counter, so every mcp call gets a new id starting at 1.
     */
    private int ids;

    private Harness(StandInServer server, Path dir, int port) {
        this.server = server;
        this.dir = dir;
        this.port = port;
    }

    /** Starts a server; config is YAML appended to the http settings, aliases are Alias=Plugin pairs. */
    static Harness start(String version, String config, String... aliases) throws IOException {
        return start(version, config, Map.of(), aliases);
    }

    /** The same, with files (path in the plugin folder to text) left there by an earlier run. */
    static Harness start(String version, String config, Map<String, String> files, String... aliases) throws IOException {
        Path dir = Files.createTempDirectory("aibuilder-e2e");
        int port;
        // Port 0 gets a free port from the OS. The socket is closed again so the plugin can bind
        // that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Path data = Files.createDirectories(dir.resolve("plugins/MinecraftAIBuilder"));
        // config is appended after the http block, so it must start at a top-level key and must
        // not repeat http.
        Files.writeString(data.resolve("config.yml"), "http:\n  port: " + port + "\n  token: \"" + TOKEN + "\"\n" + config);
        for (var f : files.entrySet()) {
            // Keys may name subfolders, which are created first.
            Files.createDirectories(data.resolve(f.getKey()).getParent());
            Files.writeString(data.resolve(f.getKey()), f.getValue());
        }
        // 1.12 servers get the WorldEdit 6 jar and every other version gets WorldEdit 7.
        String worldEdit = version.startsWith("1.12") ? "worldedit6-stub.jar" : "worldedit7-stub.jar";
        Map<String, String> alias = new HashMap<>();
        // Each alias needs an "=". Without one the index is out of bounds, and text after a second
        // "=" is dropped.
        for (String a : aliases) alias.put(a.split("=")[0], a.split("=")[1]);
        StandInServer server = StandInServer.start(dir, version,
                List.of(Path.of("target/plugins", worldEdit), Path.of("target/plugins/minecraft-ai-builder.jar")), alias);
        return new Harness(server, dir, port);
    }

    static Harness start() throws IOException {
        return start("1.20.4", "");
    }

    List<String> console(String line) {
        return server.console(line);
    }

    HttpResponse<String> send(String method, String path, String body, String... headers) {
        // Always loopback. A null body sends none, as GET needs.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // headers come as name, value pairs. The builder rejects an odd count.
        if (headers.length > 0) b.headers(headers);
        try {
            return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException | InterruptedException e) {
            // Wrapped unchecked so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    HttpResponse<String> authed(String method, String path, String body) {
        return send(method, path, body, "Authorization", "Bearer " + TOKEN);
    }

    /** One JSON-RPC call to /mcp; the whole response object. */
    JsonObject mcp(String method, String params) {
        // params is pasted raw, so it must already be a JSON value.
        String body = "{\"jsonrpc\":\"2.0\",\"id\":" + (++ids) + ",\"method\":\"" + method + "\",\"params\":" + params + "}";
        return JsonParser.parseString(authed("POST", "/mcp", body).body()).getAsJsonObject();
    }

    /** A tools/call: the tool's JSON data (holding "error" when it failed). */
    JsonObject tool(String name, String arguments) {
        JsonObject result = mcp("tools/call", "{\"name\":\"" + name + "\",\"arguments\":" + arguments + "}")
                .getAsJsonObject("result");
        var content = result.getAsJsonArray("content");
        // Only the last content item is parsed. A tool failure comes back here as data holding
        // "error", not as a JSON-RPC error.
        return JsonParser.parseString(content.get(content.size() - 1).getAsJsonObject().get("text").getAsString())
                .getAsJsonObject();
    }

    /** The block state at a position of the default world, as the server stores it. */
    String block(int x, int y, int z) {
        // Always the world named "world", whatever world the call aimed at.
        return server.world("world").getBlockAt(x, y, z).getBlockData().getAsString();
    }

    /** Polls until done holds, for at most 20 seconds. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // done is checked before the deadline, so a condition that already holds returns without
        // sleeping. nanoTime ignores wall-clock changes.
        for (long end = System.nanoTime() + 20_000_000_000L; !done.getAsBoolean(); Thread.sleep(50)) {
            if (System.nanoTime() > end) throw new AssertionError("timed out waiting");
        }
    }

    @Override
    public void close() {
        server.stop();
    }
}
