package com.renvevex.libballyhooj.deferred;

import java.util.concurrent.ExecutorService;

import org.jdeferred2.android.AndroidDeferredManager;
import org.jdeferred2.android.DeferredAsyncTask;

class Command<T> {
    private AndroidDeferredManager mDeferredManager;

    Command(ExecutorService executor) {
        mDeferredManager = new AndroidDeferredManager(executor);
    }

    /**
     * The returned Deferred is resolved with the block's result or rejected with what it threw.
     */
    Deferred runInBackground(BasicBlock<T> workerBlock) {
        Deferred resultDeferred = new Deferred();
        mDeferredManager.when(new ChainedAsyncTask<>(workerBlock))
                .then(resultDeferred::resolve, resultDeferred::reject);
        return resultDeferred;
    }

    private static class ChainedAsyncTask<T> extends DeferredAsyncTask<Void, Void, T> {
        /**
         * Held until the task runs: nothing else holds a caller's block, so a weakly held one was
         * collected by any garbage collection before its task ran and the call failed.
         */
        BasicBlock<T> block;

        ChainedAsyncTask(BasicBlock<T> block) {
            super();
            this.block = block;
        }

        @Override
        protected T doInBackgroundSafe(Void... params) throws Exception {
            if (block == null) throw new Exception("Failed to execute command.");
            return block.run();
        }
    }
}
