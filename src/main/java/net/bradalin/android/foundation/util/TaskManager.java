package net.bradalin.android.foundation.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds a screen's background tasks. Each runs off the main thread and hands its result to its
 * callback on the main thread, unless cancel() was called in between.
 */
public class TaskManager {
    private static final String TAG = TaskManager.class.getName();

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public interface Callback<R> {
        void done(R result);
    }

    /**
     * Touched on the main thread only.
     */
    private final Set<Object> running = new HashSet<>();

    public <R> void execute(final Callable<R> task, final Callback<R> callback) {
        final Object token = new Object();
        final Handler main = new Handler(Looper.getMainLooper());
        running.add(token);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                R result = null;
                try {
                    result = task.call();
                } catch (Exception e) {
                    Log.w(TAG, "Background task failed.", e);
                }

                final R r = result;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (running.remove(token))
                            callback.done(r);
                    }
                });
            }
        });
    }

    public void cancel() {
        running.clear();
    }
}
