package com.renvevex.lime.hlsdk.models.gss.locks;

import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

abstract public class LockSessionBase<T> implements LockSession<T> {
    final HLGssVideoManager videoManager;
    private final long timerDelay;
    /**
     * Set by complete(). The next flush marks the session dead, still sends once, then ends it.
     */
    boolean isDying;
    // region member variables
    private final long updatePeriod;
    private TimerTask updateTimerTask;
    private Timer updateTimer;
    private boolean isStarted;
    // endregion

    private PhotoLockType lockType;

    boolean isDead;
    /**
     * Guards isDying, isDead and the timer between the timer thread and callers.
     */
    final Object pushLock = new Object();


    // region Constructor

    /**
     * @param videoManager instance for which LockSessionBase is created
     * @param delay        delay before the first update, in milliseconds
     * @param period       time between updates, in milliseconds
     */
    LockSessionBase(HLGssVideoManager videoManager, long delay, long period, PhotoLockType lockType) {
        this.videoManager = videoManager;
        timerDelay = delay;
        updatePeriod = period;
        // One TimerTask per session. A TimerTask cannot be scheduled twice, so a session can start
        // only once; isStarted also guards this.
        updateTimerTask = new TimerTask() { // will be executed every <u>updatePeriod</u> milliseconds
            @Override
            public void run() {
                flushLockSessionCommands();
            }
        };
        this.lockType = lockType;
    }
    // endregion


    /**
     * Starts the periodic flush of queued commands.
     */
    @Override
    public void startUpdating() {
        // Dead sessions never restart. Flushes run on the Timer's own background thread.
        synchronized (pushLock) {
            if (!isStarted && !isDead) {
                updateTimer = new Timer();
                updateTimer.schedule(updateTimerTask, timerDelay, updatePeriod);
                isStarted = true;
            } else
                Timber.d("trying to start already started lock session");
        }
    }


    /**
     * Cancels updates and marks the session dead.
     */
    @Override
    public void invalidate() {
        Timber.d("andr-1419 invalidate: %s", this);

        synchronized (pushLock) {
            if (updateTimer != null) {
                updateTimer.cancel();
                updateTimer = null;
            }
            isDead = true;
        }
    }

    @Override
    public void complete() {
        synchronized (pushLock) {
            isDying = true;
        }
    }

    @Override
    public long getUpdatePeriod() {
        return updatePeriod;
    }

    @Override
    public PhotoLockType getLockType() {
        return lockType;
    }

    @Override
    public boolean isDead() {
        synchronized (pushLock) {
            return isDead;
        }
    }


    private void flushLockSessionCommands() {
        synchronized (pushLock) {
            if (isDead) return;
            // The session is marked dead first, then performUpdate sends the last batch. Its
            // deferred goes to endLockSession, which releases the lock after it.
            if (isDying) {
                isDead = true;
                updateTimer.cancel();
            }
            // When the video manager is inactive, queued commands are not sent on this tick.
            if (videoManager.isActive()) {
                Deferred deferredManager = performUpdate();
                if (isDead) {
                    videoManager.getLockManager().endLockSession(LockSessionBase.this, deferredManager);
                }
            }
        }
    }

    // Sends the queued commands; implemented by each session type.
    abstract Deferred performUpdate();

} // end class LockSessionBase
