package com.renvevex.libballyhooj.deferred;

import org.jdeferred2.DoneCallback;

/**
 * A chained done callback: Deferred hands it the current value and passes on what cb returns (a
 * Deferred takes over the chain, an Exception rejects it, null keeps the value).
 */
public interface Callback<T> extends DoneCallback<T> {
    Object cb(T arg) throws Exception;

    /**
     * Deferred calls cb instead; onDone does nothing.
     */
    @Override
    default void onDone(T result) {
    }
}
