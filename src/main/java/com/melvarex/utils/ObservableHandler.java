package com.melvarex.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * A Handler that knows which of its runnables, by id, are still waiting to run.
 */
public class ObservableHandler extends Handler {

    private final Set<Integer> activeRunnableIds = new HashSet<>();

    public ObservableHandler(Looper looper) {
        super(looper);
    }

    public boolean hasActiveRunnable(int id) {
        return activeRunnableIds.contains(id);
    }

    public void postDelayed(int id, long delayMillis, Runnable runnable) {
        activeRunnableIds.add(id);
        postDelayed(() -> {
            activeRunnableIds.remove(id);
            runnable.run();
        }, delayMillis);
    }

    /** Removes every waiting runnable. */
    public void removeCallbacks() {
        removeCallbacksAndMessages(null);
        activeRunnableIds.clear();
    }
}
