/*
 * Wraps a task with a priority and an enqueue stamp for a priority queue; run only delegates, and
 * the stamp must be set before the task is queued because it breaks ties between equal priorities.
 */
package elvetia.gamebox;

/**
 * A task for ThreadPoolManager's priority queues: higher priority runs first, then the earlier
 * enqueued.
 */
public class PriorityRunnable implements Runnable, Comparable<PriorityRunnable> {
    private final Runnable runnable;
    private final boolean ui;
    private final int priority;
    private long enqueueTime;

    public PriorityRunnable(Runnable runnable, boolean ui, int priority) {
        this.runnable = runnable;
        this.ui = ui;
        this.priority = priority;
    }

    public void setEnqueueTime(long enqueueTime) {
        this.enqueueTime = enqueueTime;
    }

    @Override
    public void run() {
        runnable.run();
    }

    @Override
    public int compareTo(PriorityRunnable other) {
        if (priority != other.priority) {
            // The arguments are reversed so higher priority sorts first: for 5 against 1,
            // compare(1, 5) is negative.
            return Integer.compare(other.priority, priority);
        }
        return Long.compare(enqueueTime, other.enqueueTime);
    }
}
