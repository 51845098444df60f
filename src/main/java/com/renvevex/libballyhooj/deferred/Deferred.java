/*
 * Extends a jdeferred DeferredObject so that Callback and Errback handlers form a chain, each
 * receiving the value left by the one before it through two blocking queues. A handler that
 * returns a Deferred, throws, or returns a plain object on the fail path hands the handlers
 * registered after it to a new Deferred. From then on promise, done and fail act on that next
 * Deferred. Plain DoneCallback and FailCallback handlers bypass the queues.
 */
package com.renvevex.libballyhooj.deferred;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jdeferred2.DoneCallback;
import org.jdeferred2.FailCallback;
import org.jdeferred2.Promise;
import org.jdeferred2.impl.DeferredObject;

public class Deferred extends DeferredObject<Object, Throwable, Object> {
    /**
     * Milliseconds a chained handler waits on an empty value queue.
     */
    private static final int WAIT_TIME_OUT = 100;
    private static final Callback DEFAULT_DONE_CALLBACK = cbParam -> cbParam;
    private static final Errback DEFAULT_FAIL_CALLBACK = rejectionParam -> rejectionParam;
    /**
     * Set at most once, by setNextPromise; while null, promise, done and fail act on this object.
     */
    private Deferred mNextDeferredObject = null;
    /**
     * Carry the value each chained handler passes on; a handler polls one item and adds one back.
     */
    private BlockingQueue<Object> mResolvedValues = new LinkedBlockingQueue<>();
    private BlockingQueue<Throwable> mRejectedValues = new LinkedBlockingQueue<>();


    @Override
    public Promise<Object, Throwable, Object> promise() {
        return mNextDeferredObject == null ? super.promise() : mNextDeferredObject.promise();
    }

    @Override
    public org.jdeferred2.Deferred<Object, Throwable, Object> resolve(Object resolve) {
        // Queued before super.resolve, which fires the done handlers that poll this queue;
        // otherwise the first Callback would wait out the timeout and fail.
        mResolvedValues.add(resolve);
        super.resolve(resolve);
        return this;
    }

    @Override
    public org.jdeferred2.Deferred<Object, Throwable, Object> reject(Throwable reject) {
        mRejectedValues.add(reject);
        super.reject(reject);
        return this;
    }

    @Override
    public Promise<Object, Throwable, Object> done(DoneCallback callback) {
        return mNextDeferredObject == null ? super.done(callback) :
                mNextDeferredObject.promise().done(callback);
    }

    @Override
    public Promise<Object, Throwable, Object> fail(FailCallback callback) {
        return mNextDeferredObject == null ? super.fail(callback) :
                mNextDeferredObject.promise().fail(callback);
    }

    @Override
    public Promise<Object, Throwable, Object> then(final DoneCallback dCallback) {
        // The pass-through fail handler keeps a rejection moving down the chain unchanged.
        done(dCallback);
        fail(DEFAULT_FAIL_CALLBACK);
        return promise();
    }

    @Override
    public Promise<Object, Throwable, Object> then(final DoneCallback dCallback,
                                                   final FailCallback fCallback) {
        done(dCallback);
        fail(fCallback);
        return promise();
    }

    public <T> void addCallback(Callback<T> callback) {
        then(callback);
    }

    public void addErrback(Errback errback) { then(DEFAULT_DONE_CALLBACK, errback); }

    public <T> void addBlocks(Callback<T> callback, Errback errback) {
        then(callback, errback);
    }

    // We override triggerDone and triggerFail in order to implement the concept of
    // chain-able Callback and Errback. Chaining is implemented using a new Deferred object
    @Override
    @SuppressWarnings("unchecked")
    protected void triggerDone(Object resolve) {
        // Stops at the first handler that links a next Deferred, since setNextPromise has already
        // moved the rest there; clearing afterwards keeps handlers from firing twice.
        for (DoneCallback doneCallback : doneCallbacks) {
            triggerDone(doneCallback, resolve);
            if (mNextDeferredObject != null) break;
        }
        doneCallbacks.clear();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void triggerDone(DoneCallback doneCallback, Object resolve) {
        try {
            // Only Callback handlers take part in chaining; a plain DoneCallback receives the
            // original resolve value.
            if (doneCallback instanceof Callback) {
                handleChainedDoneCallbacks((Callback<Object>) doneCallback);
            }
            else super.triggerDone(doneCallback, resolve);
        }
        catch (Exception e) { if (doneCallback instanceof Callback) {
                handleException(e, doneCallback); } else { e.printStackTrace(); }
        }
    }

    @Override
    protected void triggerFail(Throwable reject) {
        for (FailCallback failCallback : failCallbacks) {
            triggerFail(failCallback, reject);
            if (mNextDeferredObject != null) {
                break;
            }
        }
        failCallbacks.clear();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void triggerFail(FailCallback<? super Throwable> failCallback, Throwable reject)
    {
        try {
            if (failCallback instanceof Errback) { handleChainedFailCallbacks((Errback) failCallback); }
            else { super.triggerFail(failCallback, reject); }
        }
        catch (Exception e) { if (failCallback instanceof Errback) {
                handleException(e, failCallback); } else { e.printStackTrace(); }
        }
    }

    private void handleChainedDoneCallbacks(Callback<Object> doneCallback) throws Exception {
        // Example: after resolve(2), a Callback returning 6 queues 6 for the next one; a later
        // Callback returning null re-queues 6.
        Object resolveParam = mResolvedValues.poll(WAIT_TIME_OUT, TimeUnit.MILLISECONDS);
        if (resolveParam == null) {
            throw new NullPointerException("No resolved object in current deferred object");
        }
        Object callbackResult = doneCallback.cb(resolveParam);
        // Returning a Deferred moves the later handlers onto it, so they run on its outcome.
        if (callbackResult instanceof Deferred) {
            setNextPromise((Deferred) callbackResult, doneCallback);
        } else if (callbackResult instanceof Exception) {
            // An exception returned by the done callback is rethrown
            throw ((Exception) callbackResult);
        } else {
            // Make sure there is at least one Object in mResolvedValues queue. So that in case
            // the callback result is null, we will still add the origin object back to the queue
            if (callbackResult == null) {
                mResolvedValues.add(resolveParam);
            } else {
                mResolvedValues.add(callbackResult);
            }
        }
    }

    private void handleChainedFailCallbacks(Errback failCallback) throws Exception {
        // If the queue stays empty past the timeout, poll returns null and the errback receives
        // null.
        final Object callbackResult = failCallback.eb(mRejectedValues.poll(WAIT_TIME_OUT, TimeUnit.MILLISECONDS));
        if (callbackResult instanceof Deferred) {
            setNextPromise((Deferred) callbackResult, failCallback);
        } else if (callbackResult instanceof Throwable) {
            // A Throwable stays on the fail path for the next errback; a null result is replaced
            // so later errbacks still get a value.
            mRejectedValues.add(((Throwable) callbackResult));
        } else if (callbackResult == null) {
            mRejectedValues.add(new NullPointerException("No rejected object"));
        } else {
            // Any other object will be passed as a resolved Object from this Deferred to the
            // next one.
            Deferred deferred = new Deferred();
            deferred.addCallback(new Callback<Object>() {
                @Override
                public Object cb(Object arg) throws Exception { return callbackResult; }
            });
            // Later handlers are moved before resolve so that it fires them on the done path,
            // after the Callback above, with the recovered value.
            setNextPromise(deferred, failCallback);
            deferred.resolve(callbackResult);
        }
    }

    /**
     * Moves handlers in the half-open range [startIndex, endIndex) to the next Deferred, then
     * clears both lists so this object fires nothing further.
     */
    private void transformCallbacks(int startIndex, int endIndex) {
        if (mNextDeferredObject == null) { return; }
        for (DoneCallback doneCallback : doneCallbacks.subList(startIndex, endIndex)) {
            mNextDeferredObject.done(doneCallback);
        }
        doneCallbacks.clear();
        for (FailCallback failCallback : failCallbacks.subList(startIndex, endIndex)) {
            mNextDeferredObject.fail(failCallback);
        }
        failCallbacks.clear();
    }

    private void handleException(Exception e, Object triggeringCallback) {
        // Later handlers are moved first so that reject delivers e to their fail handlers.
        Deferred deferred = new Deferred();
        setNextPromise(deferred, triggeringCallback);
        deferred.reject(e);
    }

    private void setNextPromise(Deferred nextObj, Object triggeringCallback) {
        if (mNextDeferredObject == null) {
            this.mNextDeferredObject = nextObj;
            if (triggeringCallback instanceof DoneCallback) {
                // Example: with done handlers [a, b, c] and b returning a Deferred, indexOf gives
                // 1, so only c (range 2 to 3) moves.
                transformCallbacks(doneCallbacks.indexOf(triggeringCallback) + 1, doneCallbacks.size());
            } else if (triggeringCallback instanceof FailCallback) {
                transformCallbacks(failCallbacks.indexOf(triggeringCallback) + 1, failCallbacks.size());
            }
        }
    }
}
