package com.miterio.idexpert.model.util;

import android.os.Handler;

/**
 * The Handler is created in post, so it belongs to the thread that calls post.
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

    public void post() {
        handler = new Handler();
        handler.post(task);
    }

    /**
     * post must run first, because only post creates the handler.
     */
    public void startDelayed(long millis) {
        handler.postDelayed(task, millis);
    }

}
