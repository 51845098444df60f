/*
 * The interface BallyhooService uses for the client's session and video request events: it calls
 * the matching method for each event it receives, on the handler it picks for the screen in front.
 * Only handleSessionVideoRequested returns a value, and BallyhooService puts a non-null
 * notification in the foreground.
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
 * Handles the session and video request events of the client.
 */
public interface CallHandlingService {

    void handleSessionCreated(Context context, OnSessionCreatedBallyhooEvent event);

    /**
     * @return the notification to show for the request, or null for none.
     */
    Notification handleSessionVideoRequested(Context context, OnSessionVideoRequestedBallyhooEvent event);

    /**
     * In BallyhooService's incoming-call handler, accepted, declined and canceled each take down
     * the incoming-call notification, so any one of the three ends the ring.
     */
    void handleSessionVideoRequestAccepted(Context context, OnSessionVideoRequestAcceptedBallyhooEvent event);

    void handleSessionVideoRequestDeclined(Context context, OnSessionVideoRequestDeclinedBallyhooEvent event);

    void handleSessionVideoRequestCanceled(Context context, OnSessionVideoRequestCanceledBallyhooEvent event);
}
