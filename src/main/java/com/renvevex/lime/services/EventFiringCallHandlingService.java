/*
 * Wraps another call-handling service so that each session and video-request callback overridden
 * here is passed first to the wrapped delegate and then announced on the default EventBus as an
 * app-level event. Each overridden method calls the delegate inside try and posts from finally, so
 * the event is still posted when the delegate throws, and the delegate's exception still
 * propagates after the post.
 */
package com.renvevex.lime.services;

import android.app.Notification;
import android.content.Context;

import com.renvevex.lime.R;
import com.renvevex.lime.events.SessionCreatedEvent;
import com.renvevex.lime.events.VideoRequestAcceptedEvent;
import com.renvevex.lime.events.VideoRequestCanceledEvent;
import com.renvevex.lime.events.VideoRequestDeclinedEvent;
import com.renvevex.lime.events.VideoRequestedEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionCreatedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestAcceptedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestCanceledBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestDeclinedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestedBallyhooEvent;

import org.greenrobot.eventbus.EventBus;

class EventFiringCallHandlingService extends CallHandlingServiceAdapter
{
    /**
     * Receives every forwarded callback; it is set once by the constructor and is never reassigned
     * here.
     */
    private CallHandlingService mDelegate;

    EventFiringCallHandlingService(CallHandlingService delegate) {
        mDelegate = delegate;
    }

    @Override
    public void handleSessionCreated(Context context, OnSessionCreatedBallyhooEvent event)
    {
        try {
            mDelegate.handleSessionCreated(context, event);
        } finally {
            // Subscribers get only the event's error object, not any session details.
            EventBus.getDefault().post(new SessionCreatedEvent(event.getError()));
        }
    }

    @Override
    public Notification handleSessionVideoRequested(Context context, OnSessionVideoRequestedBallyhooEvent event)
    {
        try {
            // The delegate's notification is what the caller receives; the finally block runs
            // after this value is computed but before the method returns, so subscribers are
            // notified first.
            return mDelegate.handleSessionVideoRequested(context, event);
        } finally {
            // With no error, the name and id come from the entry info when it exists; without
            // entry info the name stays the empty string while the id becomes null. With an error,
            // both are null.
            if (event.getError() == null) {
                String contactName = "";
                if (event.getGaldrVideoEntryInfo() != null) {
                    contactName = event.getGaldrVideoEntryInfo().getContactDisplayName();
                }
                // The contact id is turned into text, e.g. an id of 42 becomes "42".
                String contactId = event.getGaldrVideoEntryInfo() != null
                        ? String.valueOf(event.getGaldrVideoEntryInfo().getContactId()) : null;
                EventBus.getDefault().post(new VideoRequestedEvent(event.getError(), contactName, contactId));
            } else {
                EventBus.getDefault().post(new VideoRequestedEvent(event.getError(), null, null));
            }
        }
    }

    @Override
    public void handleSessionVideoRequestAccepted(Context context, OnSessionVideoRequestAcceptedBallyhooEvent event)
    {
        try {
            mDelegate.handleSessionVideoRequestAccepted(context, event);
        } finally {
            // The entry info is passed on as is and may be null.
            EventBus.getDefault().post(new VideoRequestAcceptedEvent(event.getGaldrVideoEntryInfo()));
        }
    }

    @Override
    public void handleSessionVideoRequestDeclined(Context context, OnSessionVideoRequestDeclinedBallyhooEvent event)
    {
        try {
            mDelegate.handleSessionVideoRequestDeclined(context, event);
        } finally {
            String galdrUserDisplayName;
            // Without entry info the localized anonymous-user string is used, so the declined
            // event still carries a display name.
            if (event.getGaldrVideoEntryInfo() != null) {
                galdrUserDisplayName = event.getGaldrVideoEntryInfo().getContactDisplayName();
            } else {
                galdrUserDisplayName = context.getString(R.string.anonymous_user);
            }
            EventBus.getDefault().post(new VideoRequestDeclinedEvent(event.getReason(), event.getMessage(), galdrUserDisplayName));
        }
    }

    @Override
    public void handleSessionVideoRequestCanceled(Context context, OnSessionVideoRequestCanceledBallyhooEvent event)
    {
        try {
            mDelegate.handleSessionVideoRequestCanceled(context, event);
        } finally {
            // The whole SDK event is handed on, not selected fields.
            EventBus.getDefault().post(new VideoRequestCanceledEvent(event));
        }
    }
}
