package com.mivorio.ringtonegamehago;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task again and again on the main thread, intervalMillis apart. The owner starts it by
 * posting runnable with a delay and setting running; it stops by removing runnable from handler
 * and clearing running.
 */
public class DelayedBlinker {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable runnable;
    public long intervalMillis = 500L;
    public boolean running;

    public DelayedBlinker(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
