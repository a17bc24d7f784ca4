package me.velralor.minecraftaibuilder.plugin.http;

import java.util.Base64;

import me.velralor.minecraftaibuilder.libs.gson.JsonArray;
import me.velralor.minecraftaibuilder.libs.gson.JsonElement;
import me.velralor.minecraftaibuilder.libs.gson.JsonObject;
import me.velralor.minecraftaibuilder.plugin.tools.Tool;
import me.velralor.minecraftaibuilder.plugin.tools.ToolRegistry;
import me.velralor.minecraftaibuilder.plugin.tools.ToolResult;

/**
 * REST facade over the {@link ToolRegistry}, for clients that do not speak MCP.
 *
 * <p>It does not read HTTP itself: it maps tool results to a status code and a JSON body, and
 * {@link HttpApi} writes them out.
 */
public final class RestApi {

    /** the HTTP status together with the body, for the transport to write. */
    public record Response(int status, JsonElement body) {}

    private final ToolRegistry tools;

    public RestApi(ToolRegistry tools) {
        this.tools = tools;
    }

    public Response list() {
        JsonArray names = new JsonArray();
        for (Tool t : tools.all()) names.add(t.name());
        return new Response(200, names);
    }

    /**
     * Runs one tool and turns its result into a status code and body.
     */
    public Response call(String name, JsonObject args) {
        if (!tools.has(name)) {
            return error(404, "unknown tool '" + name.replace("\"", "") + "'");
        }

        ToolResult result = tools.call(name, args);
        // Copied so adding png_base64 leaves the tool's own result unchanged.
        JsonObject out = result.data().deepCopy();
        // An image result is added to the body as base64.
        if (result.png() != null) {
            out.addProperty("png_base64", Base64.getEncoder().encodeToString(result.png()));
        }

        // A tool error becomes 400, anything else 200.
        return new Response(result.error() ? 400 : 200, out);
    }

    /**
     * An error response with a single {@code error} message.
     */
    public static Response error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return new Response(status, o);
    }
}
