package me.velralor.minecraftaibuilder.plugin;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

import me.velralor.minecraftaibuilder.common.EditException;

/**
 * Refuses memory-heavy operations when the server does not have enough free heap for them.
 *
 * <p>When there is not enough room, the guard asks the garbage collector to run (at most once per
 * interval) and polls until the room is there. The wait is capped; past the deadline the operation
 * is refused with an {@link EditException}.
 */
public final class MemoryGuard {

    /** estimated bytes an operation holds per block or chunk. */
    public static final long BYTES_PER_READ_BLOCK = 40;
    /**
     * Editing is costed higher per block than reading, since an edit holds both the old and the
     * new state of each block.
     */
    public static final long BYTES_PER_EDIT_BLOCK = 100;
    public static final long BYTES_PER_CHUNK = 1_500_000;

    /** minimum time between two requested collections. */
    private static final long GC_INTERVAL_MS = 5_000;
    /** how long an operation waits for memory before it is refused. */
    private static final long WAIT_MS = 15_000;
    private static final long POLL_MS = 500;

    private final long spare;
    private final LongSupplier free;
    private final Runnable collect;
    private final long waitMs;

    // space claimed by operations that are in flight, but not yet allocated, so two at once cannot
    // each see the same memory and both commit to using it
    private final AtomicLong reserved = new AtomicLong();
    /**
     * Shared by all callers so that concurrent waiters request at most one collection per interval
     * between them.
     */
    private volatile long lastCollect = 0;

    public MemoryGuard(long spareBytes) {
        this(spareBytes,
                // without a working System.gc, free memory is taken from the heap use measured after
                // the last collection instead of the current use
                explicitGcWorks() ? MemoryGuard::freeNow : MemoryGuard::freeAfterLastGc,
                explicitGcWorks() ? System::gc : () -> {},
                WAIT_MS);
    }

    private static boolean explicitGcWorks() {
        // System.gc does nothing when the JVM was started with this flag
        return !ManagementFactory.getRuntimeMXBean().getInputArguments().contains("-XX:+DisableExplicitGC");
    }

    /**
     * Max heap minus bytes in use, so heap the JVM has not yet grown into still counts as free.
     */
    private static long freeNow() {
        Runtime r = Runtime.getRuntime();
        return r.maxMemory() - (r.totalMemory() - r.freeMemory());
    }

    /** bytes free as of the last collection, falling back to the current figure when no pool reports one. */
    private static long freeAfterLastGc() {
        long live = 0;
        boolean known = false;
        for (MemoryPoolMXBean p : ManagementFactory.getMemoryPoolMXBeans()) {
            // Collection usage is the pool's size right after its last collection; pools that
            // never collected or do not report it give null and are skipped.
            MemoryUsage after = p.getType() == MemoryType.HEAP ? p.getCollectionUsage() : null;
            if (after != null) {
                live += after.getUsed();
                known = true;
            }
        }
        // If no heap pool has collected yet, this falls back to the current figure.
        return known ? Runtime.getRuntime().maxMemory() - live : freeNow();
    }

    /** for tests, with free memory, the collector and the wait all replaceable. */
    MemoryGuard(long spareBytes, LongSupplier free, Runnable collect, long waitMs) {
        this.spare = spareBytes;
        this.free = free;
        this.collect = collect;
        this.waitMs = waitMs;
    }

    /** gives its space back when closed. */
    public final class Reservation implements AutoCloseable {
        /**
         * Set to 0 on close so a second close gives nothing back twice.
         */
        private long bytes;

        private Reservation(long bytes) {
            this.bytes = bytes;
        }

        @Override
        public synchronized void close() {
            reserved.addAndGet(-bytes);
            bytes = 0;
        }
    }

    /**
     * waits until {@code need} bytes are free and claims them until the returned reservation is closed.
     */
    public Reservation reserve(long need, String what, String advice) {
        await(need, what, advice, true);
        // The bytes were already added to reserved by take, so the caller must close this to
        // release them.
        return new Reservation(need);
    }

    /**
     * waits until {@code need} bytes are free without claiming any of them.
     */
    public void check(long need, String what, String advice) {
        await(need, what, advice, false);
    }

    private void await(long need, String what, String advice, boolean hold) {
        // The deadline is fixed at entry, so the time spent running the collector counts toward
        // the wait.
        long deadline = System.currentTimeMillis() + waitMs;

        while (!take(need, hold)) {
            // asking again only does something once the last request has had time to finish.
            boolean due;
            synchronized (this) {
                // Checked and claimed in one step, so of several waiters only one collects.
                long now = System.currentTimeMillis();
                due = now - lastCollect > GC_INTERVAL_MS;
                if (due) lastCollect = now;
            }
            if (due) {
                // Runs on the calling thread; with System.gc this blocks until the collection
                // completes.
                collect.run();
                lastCollect = System.currentTimeMillis();
                // Rechecks free memory right after collecting, without sleeping first.
                continue;
            }

            // The deadline is checked only when no collection is due, so a wait can run slightly
            // past waitMs.
            if (System.currentTimeMillis() >= deadline) {
                throw new EditException(
                        "not enough free server memory to " + what + ": it needs about " + mb(need)
                                + " MB and " + mb(room()) + " MB can be used right now. " + advice);
            }

            try {
                // Never sleeps less than 1 ms, so a zero or negative waitMs in tests still does
                // not spin.
                Thread.sleep(Math.min(POLL_MS, Math.max(1, waitMs)));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new EditException("interrupted");
            }
        }
    }

    private synchronized boolean take(long need, boolean hold) {
        // The check and the claim happen under one lock, so two callers cannot both pass on the
        // same room.
        if (room() < need) return false;
        if (hold) reserved.addAndGet(need);
        return true;
    }

    /** bytes an operation can use: free memory minus what is reserved and the spare. */
    public long room() {
        // Clamped at 0, because reservations and the spare can exceed free memory.
        return Math.max(0, free.getAsLong() - reserved.get() - spare);
    }

    private static long mb(long bytes) {
        // Rounds to the nearest MB: 1.5 MB (1,572,864 bytes) gives 2, and 0.4 MB gives 0.
        return (bytes + (512 * 1024)) / (1024 * 1024);
    }
}
