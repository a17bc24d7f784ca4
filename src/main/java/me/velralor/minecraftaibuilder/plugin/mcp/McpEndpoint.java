/*
 * Answers MCP JSON-RPC messages for a tool server. handle accepts a single object or a batch and
 * passes each object to handleOne. handleOne wraps dispatch so that a runtime failure on a request
 * becomes an invalid-request error. dispatch routes initialize, ping, tools/list and tools/call.
 * Tool calls go through the ToolRegistry, are size-capped, turned into MCP content blocks, and
 * their argument, result and PNG sizes are tallied in the endpoint's ToolStats, as are the
 * instructions and tool list sent at session start.
 */
package me.velralor.minecraftaibuilder.plugin.mcp;

import java.util.Base64;
import java.util.List;

import me.velralor.minecraftaibuilder.libs.gson.Gson;
import me.velralor.minecraftaibuilder.libs.gson.GsonBuilder;
import me.velralor.minecraftaibuilder.libs.gson.JsonArray;
import me.velralor.minecraftaibuilder.libs.gson.JsonElement;
import me.velralor.minecraftaibuilder.libs.gson.JsonObject;
import me.velralor.minecraftaibuilder.plugin.tools.Tool;
import me.velralor.minecraftaibuilder.plugin.tools.ToolRegistry;
import me.velralor.minecraftaibuilder.plugin.tools.ToolResult;

/**
 * MCP JSON-RPC dispatch: turns parsed requests (single or batch) into responses.
 */
public final class McpEndpoint {

    /**
     * Ordered newest first; initialize echoes a client's requested version only when it appears
     * here, and otherwise answers with the first entry.
     */
    static final List<String> PROTOCOL_VERSIONS = List.of("2025-06-18", "2025-03-26", "2024-11-05");

    /**
     * Sent as "instructions" in every initialize result, and its length is charged to the
     * session-start stats row once per initialize; a trailing backslash joins a line with the next
     * one.
     */
    static final String INSTRUCTIONS = """
            Builds in a live Minecraft server through WorldEdit.
            - Start with get_context (player position/facing, selection, server version).
            - Coordinates: +y up, +x east, +z south. "~n" is relative to the player's feet; \
            "@name" is a marker the player set with /aibuilder mark <name> (get_context lists them). \
            A region is "selection" (the player's WorldEdit selection; prefer it when there is one) \
            or [x1,y1,z1,x2,y2,z2].
            - Every tool also takes "player" (who acts; default: the only online player, needed \
            for ~ and selections when several are online) and "world".
            - Patterns are WorldEdit syntax with modern block names and states: \
            80%stone_bricks,20%andesite or oak_stairs[facing=east,half=top]. \
            A stair's facing is the side it rises towards.
            - Blocks differ by server version. Unknown blocks and bad property values are rejected \
            before anything is built; block_info gives valid names and properties.
            - build makes every edit. Put a whole phase in one call (one undo step) with "origin", \
            and use its roof, tree, light and box forms instead of listing blocks.
            - Check with check_region (text, cheapest) first, then one render_region; avoid \
            read_region mode=full.
            - Large or repetitive builds: write a script with the aibuilder Python SDK instead of \
            many calls.""";

    /** Hard ceiling on a single tool result (~7k tokens at 3.5 chars/token). */
    static final int MAX_RESULT_CHARS = 24_000;

    private final ToolRegistry tools;
    private final String version;
    /**
     * One tally per endpoint, shared by every call and exposed through stats(); its record and
     * rows methods are synchronized, so concurrent dispatches can update it.
     */
    private final ToolStats stats = new ToolStats();
    /**
     * Shared by size checks, stats and result text; HTML escaping is off so that "=" in block
     * states such as facing=east is written as-is rather than as a unicode escape, keeping the
     * counted length equal to the text sent.
     */
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    public McpEndpoint(ToolRegistry tools, String version) {
        this.tools = tools;
        this.version = version;
    }

    public ToolStats stats() {
        return stats;
    }

    /**
     * Dispatch a parsed JSON-RPC message (object or batch). Returns the response JSON to send,
     * or {@code null} when everything was a notification.
     */
    public JsonElement handle(JsonElement message) {
        // Batch elements are handled independently: a non-object element gets an invalid-request
        // error with a null id, and notifications (null results) are left out of the reply array.
        if (message.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement e : message.getAsJsonArray()) {
                JsonObject r = e.isJsonObject() ? handleOne(e.getAsJsonObject())
                        : error(null, -32600, "invalid request");
                if (r != null) out.add(r);
            }
            // For example, a batch of two notifications yields an empty array, so the caller sends
            // nothing at all.
            return out.isEmpty() ? null : out; // all-notification batch -> no response
        }
        // A top-level primitive or JSON null is answered with an error whose id is null, since no
        // id can be read.
        if (!message.isJsonObject()) return error(null, -32600, "invalid request");
        return handleOne(message.getAsJsonObject());
    }

    private JsonObject handleOne(JsonObject req) {
        try {
            return dispatch(req);
        } catch (RuntimeException e) {
            // gson coercions throw on wrong-typed fields ("method": {}): answer invalid-request
            // for requests, drop notifications.
            JsonElement id = req.get("id");
            return id == null || id.isJsonNull() ? null
                    : error(id, -32600, "invalid request: " + e.getMessage());
        }
    }

    private JsonObject dispatch(JsonObject req) {
        JsonElement id = req.get("id"); // null -> notification, no response
        // A message without a method, such as a client-side response, is ignored even if it has an
        // id; every message without an id is likewise dropped before the switch, so notifications
        // never reach a handler.
        if (!req.has("method")) return null;
        if (id == null || id.isJsonNull()) return null;
        // A non-string method throws here, and handleOne turns that into an invalid-request error.
        String method = req.get("method").getAsString();
        // Params that are missing or not an object are treated as empty, so handlers need no null
        // checks.
        JsonObject params = req.has("params") && req.get("params").isJsonObject()
                ? req.getAsJsonObject("params") : new JsonObject();

        return switch (method) {
            case "initialize" -> {
                // the instructions are loaded into the session once per connect, so they count
                // as one flat "(session start)" cost
                stats.record(ToolStats.SESSION, 0, INSTRUCTIONS.length(), 0);
                yield result(id, initialize(params));
            }
            case "ping" -> result(id, new JsonObject());
            case "tools/list" -> {
                JsonObject list = listTools();
                // The listing's size is charged to the session row on every tools/list call, not
                // only the first.
                stats.record(ToolStats.SESSION, 0, gson.toJson(list).length(), 0);
                yield result(id, list);
            }
            case "tools/call" -> {
                // Missing or unknown names get -32602 (invalid params), while a non-string name
                // throws and becomes -32600 through handleOne.
                if (!params.has("name")) yield error(id, -32602, "missing tool name");
                String name = params.get("name").getAsString();
                if (!tools.has(name)) yield error(id, -32602, "unknown tool: " + name);
                JsonObject args = params.has("arguments") && params.get("arguments").isJsonObject()
                        ? params.getAsJsonObject("arguments") : new JsonObject();
                // Capping runs before stats, so an oversized result is recorded at the size of the
                // replacement error message, not of the data that was refused.
                ToolResult called = capped(name, tools.call(name, args));
                stats.record(name, gson.toJson(args).length(),
                        gson.toJson(called.data()).length(), ToolStats.pngPixels(called.png()));
                yield result(id, callResult(called));
            }
            // Unknown methods get -32601, method not found, and the method name is echoed back.
            default -> error(id, -32601, "method not found: " + method);
        };
    }

    /** Never hand the model (or the session) a wall of text: oversized results become an error. */
    ToolResult capped(String tool, ToolResult result) {
        // Measures the same serialization callResult puts into the text block, so the limit covers
        // text only and a PNG is not counted; for example, 35,000 chars gives round(10.0),
        // reported as "about 10k tokens".
        int chars = gson.toJson(result.data()).length();
        if (chars <= MAX_RESULT_CHARS) return result;
        return ToolResult.error(tool + " would return " + chars + " characters (about "
                + Math.round(chars / 3500.0) + "k tokens); the limit is " + MAX_RESULT_CHARS
                + ". Ask for less: a smaller region, or read_region mode=summary or check_region instead of mode=full.");
    }

    private JsonObject initialize(JsonObject params) {
        String requested = params.has("protocolVersion") ? params.get("protocolVersion").getAsString() : null;
        JsonObject out = new JsonObject();
        // A requested version that is in the list is echoed back; any other string gets the newest
        // supported version.
        out.addProperty("protocolVersion",
                PROTOCOL_VERSIONS.contains(requested) ? requested : PROTOCOL_VERSIONS.get(0));
        JsonObject capabilities = new JsonObject();
        JsonObject toolCaps = new JsonObject();
        // The tool set is fixed for the connection, so clients need not expect list-changed
        // notifications.
        toolCaps.addProperty("listChanged", false);
        capabilities.add("tools", toolCaps);
        out.add("capabilities", capabilities);
        JsonObject info = new JsonObject();
        info.addProperty("name", "aibuilder");
        info.addProperty("version", version);
        out.add("serverInfo", info);
        out.addProperty("instructions", INSTRUCTIONS);
        return out;
    }

    private JsonObject listTools() {
        JsonArray list = new JsonArray();
        for (Tool tool : tools.all()) {
            // Unlisted tools are hidden here but remain callable, because tools/call only checks
            // tools.has.
            if (!tool.listed()) continue;
            JsonObject t = new JsonObject();
            t.addProperty("name", tool.name());
            t.addProperty("description", tool.description());
            t.add("inputSchema", tool.inputSchema());
            list.add(t);
        }
        JsonObject out = new JsonObject();
        out.add("tools", list);
        return out;
    }

    JsonObject callResult(ToolResult r) {
        JsonArray content = new JsonArray();
        // The image block, when present, comes first; the text block is always added and holds the
        // data as a JSON string.
        if (r.png() != null) {
            JsonObject image = new JsonObject();
            image.addProperty("type", "image");
            image.addProperty("data", Base64.getEncoder().encodeToString(r.png()));
            image.addProperty("mimeType", "image/png");
            content.add(image);
        }
        JsonObject text = new JsonObject();
        text.addProperty("type", "text");
        text.addProperty("text", gson.toJson(r.data()));
        content.add(text);
        JsonObject out = new JsonObject();
        out.add("content", content);
        // isError flags a tool failure inside a successful JSON-RPC result, which is separate from
        // the protocol-level errors built by error().
        out.addProperty("isError", r.error());
        return out;
    }

    private static JsonObject result(JsonElement id, JsonObject result) {
        JsonObject o = new JsonObject();
        o.addProperty("jsonrpc", "2.0");
        // The request's id is returned as given, whether it is a string or a number.
        o.add("id", id);
        o.add("result", result);
        return o;
    }

    /**
     * The id is null when the failing element could not be read as a request object.
     */
    private static JsonObject error(JsonElement id, int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("jsonrpc", "2.0");
        o.add("id", id);
        JsonObject err = new JsonObject();
        err.addProperty("code", code);
        err.addProperty("message", message);
        o.add("error", err);
        return o;
    }
}
