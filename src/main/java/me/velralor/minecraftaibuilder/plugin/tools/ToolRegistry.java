/*
 * Keeps tools by name in registration order and runs a call by name. A call reads the player and
 * world arguments, asks the service to resolve the caller, then runs the handler inside
 * CallContext.withTool with a full Args. Every failure comes back as an error ToolResult rather
 * than an exception: EditException messages pass through unchanged, argument-shape exceptions get
 * a bad arguments prefix, other runtime exceptions are logged, and running out of memory is
 * reported with advice.
 */
package me.velralor.minecraftaibuilder.plugin.tools;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.velralor.minecraftaibuilder.common.EditException;
import me.velralor.minecraftaibuilder.libs.gson.JsonObject;
import me.velralor.minecraftaibuilder.libs.gson.JsonParseException;
import me.velralor.minecraftaibuilder.plugin.BuildService;
import me.velralor.minecraftaibuilder.plugin.CallContext;

/** All tools and the dispatch that resolves the caller and turns exceptions into results. */
public final class ToolRegistry {

    /**
     * The LinkedHashMap keeps registration order for all(); registering a name again replaces the
     * earlier tool in its original position.
     */
    private final Map<String, Tool> tools = new LinkedHashMap<>();
    private final BuildService service;
    private final Logger logger;

    public ToolRegistry(final BuildService service, final Logger logger) {
        this.service = service;
        this.logger = logger;
    }

    public void register(final Tool tool) {
        tools.put(tool.name(), tool);
    }

    public Collection<Tool> all() {
        return tools.values();
    }

    public boolean has(final String name) {
        return tools.containsKey(name);
    }

    public ToolResult call(final String name, final JsonObject arguments) {
        final Tool tool = tools.get(name);
        if (tool == null) return ToolResult.error("unknown tool '" + name + "'");
        final JsonObject json = arguments == null ? new JsonObject() : arguments;
        try {
            // The caller is not known yet, so this reader has a null caller and is used only for
            // the two plain string reads below.
            final Args bare = new Args(json, null, service);
            final BuildService.Caller caller = service.resolve(
                    bare.str("player", null), bare.str("world", null));
            return CallContext.withTool(name, () -> tool.handler().call(new Args(json, caller, service)));
        } catch (final EditException e) {
            return ToolResult.error(e.getMessage());
        } catch (final JsonParseException | IllegalStateException
                | UnsupportedOperationException | ClassCastException
                | NumberFormatException | IndexOutOfBoundsException e) {
            // model-supplied shapes: text where a number was meant, an object where a list was
            // meant. Tool errors, never internal ones.
            return ToolResult.error("bad arguments for " + name + ": " + e.getMessage());
        } catch (final RuntimeException e) {
            // Unexpected failures are logged with their stack trace, unlike the argument errors
            // above.
            logger.log(Level.WARNING, "tool " + name + " failed", e);
            return ToolResult.error(name + " failed: " + e);
        } catch (final OutOfMemoryError e) {
            // reported as a tool error instead of escaping the dispatcher
            logger.warning("tool " + name + " ran out of memory");
            return ToolResult.error(name + " ran out of server memory and was stopped. " +
                    "Use a smaller region, or give the server more memory.");
        }
    }
}
