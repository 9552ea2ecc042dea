package com.dalrovex.core.utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The SDK's one clock and timer. Times are milliseconds, and all tasks run on one
 * java.util.Timer thread, so a task must not block.
 */
public class TimingProvider {
    private static TimingProvider instance;

    private final Timer timer = new Timer("TimingProvider", true);

    public static synchronized TimingProvider getInstance() {
        if (instance == null) {
            instance = new TimingProvider();
        }
        return instance;
    }

    /**
     * @return the current time in milliseconds
     */
    public long getTime() {
        return System.currentTimeMillis();
    }

    /**
     * Runs the task once after delay milliseconds.
     */
    public void setTimeout(int delay, TimerTask task) {
        timer.schedule(task, delay);
    }

    /**
     * Runs the task after delay milliseconds and then every period milliseconds.
     */
    public void setInterval(int delay, int period, TimerTask task) {
        timer.schedule(task, delay, period);
    }

    /**
     * Cancels a task set with setTimeout or setInterval.
     */
    public void unsetTimerTask(TimerTask task) {
        task.cancel();
        timer.purge();
    }
}
