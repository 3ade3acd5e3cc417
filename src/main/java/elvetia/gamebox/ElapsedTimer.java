/*
 * Measures milliseconds since construction on the elapsedRealtime clock, which counts through deep
 * sleep and ignores wall-clock changes; toString appends "ms".
 */
package elvetia.gamebox;

import android.os.SystemClock;

public class ElapsedTimer {
    private final long startMillis;

    public ElapsedTimer() {
        startMillis = SystemClock.elapsedRealtime();
    }

    public long getElapsedMillis() {
        return SystemClock.elapsedRealtime() - startMillis;
    }

    @Override
    public String toString() {
        return String.valueOf(getElapsedMillis()) + "ms";
    }
}
