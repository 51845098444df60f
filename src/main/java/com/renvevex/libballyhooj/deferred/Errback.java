package com.renvevex.libballyhooj.deferred;

import org.jdeferred2.FailCallback;

/**
 * A chained fail callback: Deferred hands it the current rejection. A returned Throwable stays the
 * rejection, a Deferred takes over the chain, and any other value switches the chain to success.
 */
public interface Errback extends FailCallback<Throwable> {
    Object eb(Throwable error) throws Exception;

    /**
     * Deferred calls eb instead; onFail does nothing.
     */
    @Override
    default void onFail(Throwable rejection) {
    }
}
