/*
 * Holds a tool's JSON data, an optional PNG image and an error flag. The factories set the flag,
 * and error wraps the message in an object under the key error.
 */
package me.velralor.minecraftaibuilder.plugin.tools;

import me.velralor.minecraftaibuilder.libs.gson.JsonObject;

/** The outcome of a tool: structured data, optionally with a rendered image. */
public record ToolResult(JsonObject data, byte[] png, boolean error) {

    public static ToolResult of(final JsonObject data) {
        return new ToolResult(data, null, false);
    }

    public static ToolResult image(final byte[] png, final JsonObject data) {
        return new ToolResult(data, png, false);
    }

    public static ToolResult error(final String message) {
        final JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return new ToolResult(o, null, true);
    }
}
