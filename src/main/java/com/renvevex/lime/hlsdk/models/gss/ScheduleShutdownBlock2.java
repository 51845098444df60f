/*
 * A deferred-chain block that schedules the given shutdown task on the given timer with a
 * one-second delay and returns true.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.BasicBlock;

import java.util.Timer;
import java.util.TimerTask;

class ScheduleShutdownBlock2 implements BasicBlock {

    final HLGssVideoManager manager;
    final Timer timer;
    final TimerTask shutdownTask;


    ScheduleShutdownBlock2(HLGssVideoManager manager, Timer timer, TimerTask shutdownTask) {
        this.manager = manager;
        this.timer = timer;
        this.shutdownTask = shutdownTask;
    }

    @Override
    public Object run() throws Exception {
        // Timer.schedule throws IllegalStateException if this task was already scheduled or the
        // timer was cancelled, so each block needs a fresh task.
        timer.schedule(shutdownTask, 1000);
        return true;
    }
}
