package com.miterio.idexpert.model.util;

import android.os.Handler;

/**
 * The Handler is created in post2, so it belongs to the thread that calls post2.
 */
public class DelayedTask {

    private Handler handler;
    private Runnable task;

    public DelayedTask(Runnable task) {
        this.task = task;
    }

    /**
     * After cancel, task is null, so this instance cannot be posted again.
     */
    public void cancel() {
        if (handler != null) {
            handler.removeCallbacks(task);
            task = null;
            handler = null;
        }
    }

    public void post2() {
        handler = new Handler();
        handler.post(task);
    }

    /**
     * post2 must run first, because only post2 creates the handler.
     */
    public void startDelayed(long millis) {
        handler.postDelayed(task, millis);
    }

}
