/*
 * Routes a leave failure to the captured manager's onLeaveFailed together with the Timer and
 * TimerTask stored at construction, and returns the handler's result.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

import java.util.Timer;
import java.util.TimerTask;

public final class HLGssVideoManagerLeaveErrback implements Errback {

    public final HLGssVideoManager manager;

    /**
     * Held only to be handed to onLeaveFailed; this class never schedules or cancels anything
     * itself.
     */
    public final Timer timer;

    public final TimerTask task;

    public HLGssVideoManagerLeaveErrback(
            final HLGssVideoManager manager,
            final Timer timer,
            final TimerTask task) {

        this.manager = manager;
        this.timer = timer;
        this.task = task;
    }

    @Override
    public Object eb(Throwable fail) throws Exception {
        return this.manager.onLeaveFailed(this.timer, this.task, fail);
    }
}
