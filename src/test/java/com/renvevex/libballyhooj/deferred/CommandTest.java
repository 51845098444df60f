/*
 * Checks that a FnCommand block queued behind busy work still runs after System.gc(), although the
 * test keeps only the returned Deferred and not the FnCommand. The single worker thread waits on a
 * latch, so the block cannot start until after the collection request; await then expects the
 * value done.
 */
package com.renvevex.libballyhooj.deferred;

import static com.renvevex.libballyhooj.comm.LoopbackPeer.await;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommandTest {

    @Test
    public void aQueuedBlockStillRunsAfterAGarbageCollection() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        CountDownLatch busy = new CountDownLatch(1);
        executor.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        String[] answer = {"done"};
        Deferred queued = new FnCommand<String>(executor).execute(() -> answer[0]);

        System.gc();
        busy.countDown();

        assertEquals("done", await(queued));
        executor.shutdown();
    }
}
