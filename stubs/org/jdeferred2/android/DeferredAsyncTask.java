package org.jdeferred2.android;

/**
 * Stand-in for jdeferred's Android DeferredAsyncTask (org.jdeferred.v2:jdeferred-android-aar is
 * not served here): a unit of background work whose result or failure settles the promise that
 * AndroidDeferredManager.when returns. Only the member that deferred/Command overrides.
 */
public abstract class DeferredAsyncTask<Params, Progress, Result> {

    protected abstract Result doInBackgroundSafe(Params... params) throws Exception;
}
