// Stand-in host: Bukkit's scheduler. Tasks run on the main thread in the tick they are due; a
// delay counts server ticks (at least one). A disabled plug-in may not schedule.
package standin.host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class HostScheduler implements BukkitScheduler {
    private final PriorityQueue<Task> queue = new PriorityQueue<>(Comparator.comparingLong((Task t) -> t.next).thenComparingInt(t -> t.id));
    private long currentTick;
    private int ids;

    private final class Task implements BukkitTask {
        final int id = ++ids;
        final Plugin owner;
        final Runnable body;
        final long period;
        long next;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable body, long delay, long period) {
            this.owner = owner; this.body = body; this.period = period; this.next = currentTick + Math.max(1, delay);
        }

        @Override public int getTaskId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }
    }

    private synchronized BukkitTask add(Plugin plugin, Runnable task, long delay, long period) {
        if (plugin == null || task == null) throw new IllegalArgumentException("Plugin and task cannot be null");
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task t = new Task(plugin, task, delay, period);
        queue.add(t);
        return t;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0, -1); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, -1); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, Math.max(1, period)); }

    @Override public synchronized void cancelTasks(Plugin plugin) { queue.forEach(t -> { if (t.owner == plugin) t.cancel(); }); }

    /** Runs the tasks due in the next tick; an exception is logged and the task kept. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            while (!queue.isEmpty() && queue.peek().next <= currentTick) due.add(queue.poll());
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            try {
                t.body.run();
            } catch (Throwable e) {
                Logger.getLogger("Minecraft").log(Level.WARNING, "Task #" + t.id + " for " + t.owner.getName() + " generated an exception", e);
            }
            if (t.period > 0 && !t.cancelled) {
                synchronized (this) { t.next = currentTick + t.period; queue.add(t); }
            }
        }
    }
}
