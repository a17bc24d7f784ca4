package me.velralor.minecraftaibuilder.plugin.tools;

import me.velralor.minecraftaibuilder.libs.gson.JsonObject;

/** A callable tool with its input schema. */
public record Tool(
        String name,
        String description,
        JsonObject inputSchema,
        Tool.Handler handler,
        boolean listed) {

    public Tool(final String name, final String description,
                final JsonObject inputSchema, final Handler handler) {
        // Tools are listed by default; unlisted() gives a copy that is hidden but still callable.
        this(name, description, inputSchema, handler, true);
    }

    /** The same tool, still handled but not listed. */
    public Tool unlisted() {
        return new Tool(name, description, inputSchema, handler, false);
    }

    @FunctionalInterface
    public interface Handler {
        ToolResult call(Args args);
    }
}
