package me.velralor.minecraftaibuilder.plugin;

import java.util.function.Supplier;

/**
 * Who is calling, bound to the thread that runs the call: the tool name and the
 * transport it came through. Jobs, drafts and history entries copy both when created.
 */
public final class CallContext {

    /**
     * Separate slots, so tool and source scopes are set and restored on their own.
     */
    private static final ThreadLocal<String> TOOL = new ThreadLocal<>();
    private static final ThreadLocal<String> SOURCE = new ThreadLocal<>();

    private CallContext() {}

    /** Null outside any tool call. */
    public static String tool() {
        return TOOL.get();
    }

    /** Null outside any transport scope. */
    public static String source() {
        return SOURCE.get();
    }

    /**
     * Returns what work returns. On an exception the previous value is still restored.
     */
    public static <T> T withTool(String tool, Supplier<T> work) {
        return with(TOOL, tool, work);
    }

    public static <T> T withSource(String source, Supplier<T> work) {
        return with(SOURCE, source, work);
    }

    private static <T> T with(ThreadLocal<String> slot, String value, Supplier<T> work) {
        // Scopes nest (a panel source around an approve tool), so the outer value comes back.
        String previous = slot.get();
        slot.set(value);
        try {
            return work.get();
        } finally {
            // Restores null too, so a pooled thread never carries a stale value into its next
            // call.
            slot.set(previous);
        }
    }
}
