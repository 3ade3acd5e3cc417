/*
 * Collects ping delays only between start and stop; stop keeps what was already collected.
 */
package elvetia.gamebox;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects ping delays while started.
 */
public class DelayQueue {
    private final List<Integer> delays = new ArrayList<>();
    /**
     * Volatile because start and stop are not synchronized, so addDelay on other threads still
     * sees the change.
     */
    private volatile boolean started;

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public synchronized void addDelay(int delay) {
        if (started) {
            delays.add(delay);
        }
    }

    /**
     * Returns a copy made under the lock, so callers can iterate it while delays keep arriving.
     */
    public synchronized List<Integer> getDelayList() {
        return new ArrayList<>(delays);
    }
}
