package com.renvevex.libballyhooj.deferred;

import java.lang.ref.WeakReference;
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
         * Held weakly: if the block is collected before the task runs, the task throws and the
         * returned Deferred is rejected.
         */
        WeakReference<BasicBlock<T>> blockRef;

        ChainedAsyncTask(BasicBlock<T> block) {
            super();
            blockRef = new WeakReference<>(block);
        }

        @Override
        protected T doInBackgroundSafe(Void... params) throws Exception {
            BasicBlock<T> block = blockRef.get();
            if (block == null) throw new Exception("Failed to execute command.");
            return block.run();
        }
    }
}
