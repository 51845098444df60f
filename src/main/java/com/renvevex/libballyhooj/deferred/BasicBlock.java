package com.renvevex.libballyhooj.deferred;

/**
 * A block of work run in the background by a Command; its result resolves the returned Deferred
 * and what it throws rejects it.
 */
public interface BasicBlock<T> {
    T run() throws Exception;
}
