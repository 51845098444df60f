package com.renvevex.libballyhooj.deferred;

import java.util.concurrent.ExecutorService;

/**
 * Runs a plain block on the executor and returns a Deferred of its result.
 */
public class FnCommand<T> extends Command<T> {
    public FnCommand(ExecutorService executor) { super(executor); }

    public Deferred execute(BasicBlock<T> block) {
        return runInBackground(block);
    }
}
