// Stand-in for the server's scheduler: one main thread ticking every 50 ms, plus a pool for async tasks.
package standin.bukkit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs sync tasks on one daemon thread that ticks every 50 ms and async tasks on a daemon pool,
 * tracking both in live so stop and cancelTasks can reach them; owners are never checked, so a
 * null or disabled plugin may schedule, unlike Bukkit, which throws.
 */
final class StandInScheduler implements BukkitScheduler {
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    private final Logger logger;
    private final Thread main = new Thread(this::loop, "Server thread");
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger workers = new AtomicInteger();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Async worker " + workers.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    /** Sync tasks handed over by any thread; the main thread moves them to active at the start of a tick. */
    private final ConcurrentLinkedQueue<Task> incoming = new ConcurrentLinkedQueue<>();
    private final List<Task> active = new ArrayList<>();
    private final Map<Integer, Task> live = new ConcurrentHashMap<>();
    private volatile boolean running = true;
    private volatile long tick;

    StandInScheduler(Logger logger) {
        this.logger = logger;
        main.setDaemon(true);
    }

    void start() {
        main.start();
    }

    boolean isMainThread() {
        return Thread.currentThread() == main;
    }

    void stop() {
        running = false;
        try {
            main.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Callers still waiting on a sync future are released instead of left to their timeouts.
        for (Task t : live.values()) t.cancel();
        async.shutdownNow();
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            long now = ++tick;
            for (Task t; (t = incoming.poll()) != null; ) active.add(t);
            for (Iterator<Task> it = active.iterator(); it.hasNext(); ) {
                Task t = it.next();
                if (!t.cancelled && t.next > now) continue;
                if (!t.cancelled) run(t);
                if (t.cancelled || t.period <= 0) {
                    it.remove();
                    live.remove(t.id);
                } else {
                    t.next = now + t.period;
                }
            }
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            // A slow tick is not made up for with a burst of quick ones.
            if (wait > 0) LockSupport.parkNanos(wait);
            else next = System.nanoTime();
        }
    }

    private void run(Task t) {
        try {
            t.body.run();
        } catch (Throwable e) {
            String owner = t.owner == null ? "the server" : t.owner.getName();
            logger.log(Level.WARNING, "Task #" + t.id + " for " + owner + " generated an exception", e);
        }
    }

    private Task sync(Plugin plugin, Runnable body, long delay, long period) {
        if (!running) throw new IllegalStateException("server is stopping");
        // Delay 0 still waits for the next tick: a task never runs inline in the scheduling call.
        Task t = new Task(plugin, body, tick + Math.max(1, delay), period <= 0 ? 0 : period);
        live.put(t.id, t);
        incoming.add(t);
        return t;
    }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        sync(plugin, future, 0, 0);
        return future;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return sync(plugin, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period still repeats every tick here, where Bukkit runs such a task only
        // once.
        return sync(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task t = new Task(plugin, task, 0, 0);
        live.put(t.id, t);
        async.execute(() -> {
            try {
                if (!t.cancelled) run(t);
            } finally {
                live.remove(t.id);
            }
        });
        return t;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task t : live.values()) if (t.owner == plugin) t.cancel();
    }

    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable body;
        final long period;
        long next;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable body, long next, long period) {
            this.owner = owner;
            this.body = body;
            this.next = next;
            this.period = period;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
            // A waiting callSyncMethod caller is released rather than left to its timeout.
            if (body instanceof Future<?> f) f.cancel(false);
            live.remove(id);
        }
    }
}
