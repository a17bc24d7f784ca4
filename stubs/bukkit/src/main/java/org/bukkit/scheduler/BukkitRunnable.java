// Stand-in for Bukkit's BukkitRunnable: a Runnable that schedules and cancels itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    // Guards task so a cancel() from run() on the main thread sees the task set by the scheduling thread.
    private final Object lock = new Object();
    private BukkitTask task;
    private boolean cancelled;

    public void cancel() {
        synchronized (lock) {
            // Before scheduling this only sets the flag; Bukkit's cancel throws
            // IllegalStateException then.
            cancelled = true;
            if (task != null) task.cancel();
        }
    }

    public boolean isCancelled() {
        synchronized (lock) {
            return cancelled;
        }
    }

    public BukkitTask runTask(Plugin plugin) {
        synchronized (lock) {
            check();
            return task = Bukkit.getScheduler().runTask(plugin, this);
        }
    }

    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        synchronized (lock) {
            check();
            return task = Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period);
        }
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin) {
        synchronized (lock) {
            check();
            return task = Bukkit.getScheduler().runTaskAsynchronously(plugin, this);
        }
    }

    private void check() {
        if (task != null) throw new IllegalStateException("Already scheduled");
    }
}
