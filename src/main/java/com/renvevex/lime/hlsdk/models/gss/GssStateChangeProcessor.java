/*
 * Puts incoming session state commands back into revision order and hands them one at a time to an
 * OrderedGssStateChangeHandler. Single and batched commands go into a priority queue ordered by
 * revision and then by batch position. processCommandQueue passes on only the command that
 * directly follows the last one handled, and advances the revision and batch counters as it goes.
 * If a gap leaves commands waiting, a 10 s timer starts and then reports an invalid state to the
 * handler. clearQueue and cleanQueue reset the counters to a known session revision, for example
 * after a full state refresh.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.gss.models.GssStateCommand;

import java.util.ArrayList;
import java.util.PriorityQueue;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

public class GssStateChangeProcessor {

    /**
     * Revision of the last command passed to the handler, or the base revision given to the
     * constructor or to clearQueue/cleanQueue; anything at or below it counts as old.
     */
    private int mRevisionId;

    /**
     * Batch position of the last command handled within mRevisionId; it starts at 0 by default and
     * goes back to 0 whenever the revision changes.
     */
    private int mCurrentBatchOrder;

    /**
     * Ordered by compareTo, so peek and poll give the lowest revision, and within one revision the
     * lowest batchOrder.
     */
    private PriorityQueue<StateCommandWithMetadata> mCommandQueue = new PriorityQueue<>();

    /**
     * Counts consecutive calls rejected as old; any newer revision sets it back to 0.
     */
    private int mPreviousChangeCount;

    private OrderedGssStateChangeHandler mOrderedGssStateChangeHandler;

    /**
     * Holds the single pending reset timer, or null when none is running; the timer task compares
     * against it to tell whether it is still current.
     */
    private Timer mResetTimer;

    private static class StateCommandWithMetadata implements Comparable<StateCommandWithMetadata>{
        final String userId;
        final String sessionId;
        final String from;
        final GssStateCommand command;
        final int revision;
        final int batchOrder;

        public StateCommandWithMetadata(final String userId, final String sessionId, final String from,
                                        final GssStateCommand command, final int revision){
            this.userId = userId;
            this.sessionId = sessionId;
            this.from = from;
            this.command = command;
            this.revision = revision;
            // A single command counts as position 0 of its revision, which isNextCommandReady
            // accepts only through the revision + 1 branch.
            this.batchOrder = 0;
        }

        public StateCommandWithMetadata(final String userId, final String sessionId, final String from,
                                        final GssStateCommand command, final int revision, final int batchOrder){
            this.userId = userId;
            this.sessionId = sessionId;
            this.from = from;
            this.command = command;
            this.revision = revision;
            this.batchOrder = batchOrder;
        }

        @Override
        public int compareTo(final StateCommandWithMetadata o) {
            if (this.revision < o.revision) {
                return -1;
            } else if (this.revision > o.revision) {
                return 1;
            } else { // same revision
                if (this.batchOrder < o.batchOrder) {
                    return -1;
                } else {
                    return 1;
                }
            }
        }

    }

    GssStateChangeProcessor(final OrderedGssStateChangeHandler orderedGssStateChangeHandler, final int baseRevisionId) {
        mOrderedGssStateChangeHandler = orderedGssStateChangeHandler;
        mRevisionId = baseRevisionId;
        mPreviousChangeCount = 0;
    }

    public synchronized void setOrderedGssStateChangeHandler(final OrderedGssStateChangeHandler ogssch) {
        mOrderedGssStateChangeHandler = ogssch;
    }

    /**
     * Drops every queued command, even newer ones, and treats sessionRevision as the last revision
     * handled.
     */
    public synchronized void clearQueue(final int sessionRevision) {
        mCommandQueue.clear();
        mRevisionId = sessionRevision;
        mCurrentBatchOrder = 0;
        cancelResetTimer();
    }

    /**
     * Unlike clearQueue, this keeps commands newer than sessionRevision and tries to process them
     * at once. With sessionRevision 7 and queued revisions 6, 8 and 9, it drops 6 and then handles
     * 8 and 9.
     */
    public synchronized void cleanQueue(final int sessionRevision) {
        mRevisionId = sessionRevision;
        mCurrentBatchOrder = 0;
        cancelResetTimer();

        StateCommandWithMetadata peek = mCommandQueue.peek();
        // Only the head needs checking: the queue is ordered, so once the head is newer than
        // sessionRevision, so is everything behind it.
        while (peek != null && peek.revision <= sessionRevision) {
            mCommandQueue.remove();
            peek = mCommandQueue.peek();
        }

        processCommandQueue();
    }

    public boolean handleBatchChange(final String userId, final String sessionId, final String from,
                                     final ArrayList<GssStateCommand> commands, final String committerId, final int revisionId) {

        // A batch whose revision is not above mRevisionId is dropped whole, and nothing is queued.
        if (isOldChange(revisionId)) {
            return false;
        }

        boolean rtrn = true;
        int batchOrder = 0;
        // batchOrder counts only the successful commands, so queued positions stay consecutive (0,
        // 1, 2…). A gap would fail the batchOrder == mCurrentBatchOrder + 1 check and leave the
        // queue waiting for the reset timer.
        for(GssStateCommand cmd : commands){
            if(cmd.isSuccessful()){
                mCommandQueue.add(
                        new StateCommandWithMetadata(userId, sessionId, from, cmd, revisionId, batchOrder));
                batchOrder++;
            } else {
                Timber.d("state change failed");
                rtrn = false;
            }
        }

        processCommandQueue();

        return rtrn;
    }

    public boolean handleStateChange(final String userId, final String sessionId, final String from,
                                     final GssStateCommand command, final int revisionId) {
        if (isOldChange(revisionId)) {
            return false;
        }

        mCommandQueue.add(new StateCommandWithMetadata(userId, sessionId, from, command, revisionId));
        processCommandQueue();

        return true;
    }

    /**
     * Keeps handing on the queue head while it is the next expected command. Each handled command
     * cancels the reset timer. When the head is out of sequence, the timer starts; when there is
     * no handler or it can't process, the loop stops without a timer, and commands wait for a
     * later call.
     */
    private synchronized void processCommandQueue() {
        boolean processing = true;
        while (processing) {
            if (mOrderedGssStateChangeHandler != null && mOrderedGssStateChangeHandler.canProcessCommands()) {
                if (isNextCommandReady()) {
                    final StateCommandWithMetadata c = mCommandQueue.poll();
                    mOrderedGssStateChangeHandler.handleStateChange(c.userId, c.sessionId, c.from, c.command, c.revision);
                    bumpIds(c);
                    cancelResetTimer();
                } else {
                    if (!mCommandQueue.isEmpty()) {
                        startResetTimer();
                    }
                    processing = false;
                }
            } else {
                processing = false;
            }
        }
    }

    private boolean isOldChange(final int revisionId) {
        // For example, with mRevisionId 10, revisions 10 and 9 are old and 11 is accepted; the
        // error log fires from the sixth old message in a row.
        if (revisionId <= mRevisionId) {
            mPreviousChangeCount++;
            if (mPreviousChangeCount > 5) {
                Timber.e("andr-1229 too many messages for old rev id!");
            }
            return true;
        }

        mPreviousChangeCount = 0;
        return false;
    }

    /**
     * Starts a 10 s timer unless one is already pending, so repeated stalls don't push back the
     * deadline. When it fires, it calls handleInvalidState and clears itself.
     */
    private void startResetTimer() {
        if (mResetTimer == null) {
            final Timer timer = new Timer();
            mResetTimer = timer;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (GssStateChangeProcessor.this) {
                        // A task that was already running when its timer was cancelled or replaced
                        // finds a different mResetTimer here and does nothing.
                        if (mResetTimer != timer) {
                            return;
                        }
                        if(mOrderedGssStateChangeHandler != null) {
                            mOrderedGssStateChangeHandler.handleInvalidState();
                        }
                        timer.cancel();
                        mResetTimer = null;
                    }
                }
            }, 10000);
        }
    }

    private void cancelResetTimer() {
        if (mResetTimer != null) {
            mResetTimer.cancel();
            mResetTimer = null;
        }
    }

    private boolean isNextCommandReady() {
        final StateCommandWithMetadata queuedCommand = mCommandQueue.peek();
        if (queuedCommand == null) {
            return false;
        } else {
            // With mRevisionId 5 and mCurrentBatchOrder 0, the command rev 6/order 0 is ready, as
            // is rev 5/order 1; rev 6/order 1 and rev 7 are not.
            return queuedCommand.revision == (mRevisionId + 1) ||
                    (queuedCommand.revision == mRevisionId &&
                            queuedCommand.batchOrder == (mCurrentBatchOrder + 1));
        }
    }

    private void bumpIds(final StateCommandWithMetadata command) {
        // A new revision restarts the batch count at 0, matching the first queued position of a
        // batch.
        if (mRevisionId != command.revision) {
            mRevisionId = command.revision;
            mCurrentBatchOrder = 0;
        } else { // same revision
            // Only advances by exactly one, so mCurrentBatchOrder never skips ahead of a command
            // that was not handled.
            if (mCurrentBatchOrder == (command.batchOrder - 1)) {
                mCurrentBatchOrder = command.batchOrder;
            }
        }
    }

}
