package org.jdeferred2.android;

import android.os.Handler;
import android.os.Looper;

import org.jdeferred2.Promise;
import org.jdeferred2.impl.DefaultDeferredManager;
import org.jdeferred2.impl.DeferredObject;

import java.util.concurrent.ExecutorService;

/**
 * Stand-in for jdeferred's Android AndroidDeferredManager (org.jdeferred.v2:jdeferred-android-aar
 * is not served here). Only what deferred/Command calls: a task runs on the manager's executor,
 * and jdeferred core's DeferredObject is resolved or rejected with its outcome on the main looper,
 * so the callbacks run on the UI thread as with the Android module.
 */
public class AndroidDeferredManager extends DefaultDeferredManager {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AndroidDeferredManager(ExecutorService executorService) {
        super(executorService);
    }

    public <Progress, Result> Promise<Result, Throwable, Progress> when(
            final DeferredAsyncTask<Void, Progress, Result> task) {
        final DeferredObject<Result, Throwable, Progress> deferred = new DeferredObject<>();
        submit(new Runnable() {
            @Override
            public void run() {
                try {
                    final Result result = task.doInBackgroundSafe();
                    mainHandler.post(() -> deferred.resolve(result));
                } catch (final Throwable e) {
                    mainHandler.post(() -> deferred.reject(e));
                }
            }
        });
        return deferred.promise();
    }
}
