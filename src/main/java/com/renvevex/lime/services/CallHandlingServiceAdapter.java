/*
 * Gives every CallHandlingService method an empty body and a null notification, so a subclass
 * overrides only the events it reacts to. BallyhooService's incoming-call handler extends it, and
 * BallyhooService uses a plain instance when the screen in front is marked @CallHandling.
 */
package com.renvevex.lime.services;

import android.app.Notification;
import android.content.Context;

import com.renvevex.lime.hlsdk.client.events.OnSessionCreatedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestAcceptedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestCanceledBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestDeclinedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestedBallyhooEvent;

/**
 * A CallHandlingService that does nothing and shows no notification. Subclasses override what
 * they handle.
 */
public class CallHandlingServiceAdapter implements CallHandlingService {

    /**
     * The incoming-call handler does not override this, so a created session never rings.
     */
    @Override
    public void handleSessionCreated(Context context, OnSessionCreatedBallyhooEvent event) {
    }

    @Override
    public Notification handleSessionVideoRequested(Context context, OnSessionVideoRequestedBallyhooEvent event) {
        // Null means no notification: BallyhooService calls startForeground only for a non-null
        // one.
        return null;
    }

    /**
     * The incoming-call handler overrides this and the two methods below to take its notification
     * down.
     */
    @Override
    public void handleSessionVideoRequestAccepted(Context context, OnSessionVideoRequestAcceptedBallyhooEvent event) {
    }

    @Override
    public void handleSessionVideoRequestDeclined(Context context, OnSessionVideoRequestDeclinedBallyhooEvent event) {
    }

    @Override
    public void handleSessionVideoRequestCanceled(Context context, OnSessionVideoRequestCanceledBallyhooEvent event) {
    }
}
