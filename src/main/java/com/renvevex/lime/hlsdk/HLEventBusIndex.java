/*
 * Maps each event-subscribing class to a fixed list of its handler methods so greenrobot EventBus
 * can find them without scanning the class by reflection. A static initializer builds the table
 * once, through putIndex, when the class loads; after that getSubscriberInfo only reads it. Each
 * entry names a handler method and the event type it takes, optionally with thread mode, priority
 * and a sticky flag. The index takes effect once an instance is added to the EventBus builder, and
 * each entry must match a real method on its class.
 */
package com.renvevex.lime.hlsdk;

import com.renvevex.lime.hlsdk.controllers.InCallActivity;
import com.renvevex.lime.hlsdk.controllers.LiveViewLayout;
import com.renvevex.lime.hlsdk.events.TelestrationClearedEvent;
import com.renvevex.lime.hlsdk.events.TelestrationCreatedEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.UserPermissionsUpdatedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ArEnabledChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.CallDidChangeRolesEvent;
import com.renvevex.lime.hlsdk.models.gss.events.CallDidFreezeTaskFieldEvent;
import com.renvevex.lime.hlsdk.models.gss.events.CallFinishedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.CallWantsToFreezeLocalFieldEvent;
import com.renvevex.lime.hlsdk.models.gss.events.DisabledFeaturesUpdatedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.DocSharingChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.DocSharingCurrentPageChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.DocSharingModeChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.DocSharingResourceReadyEvent;
import com.renvevex.lime.hlsdk.models.gss.events.FeaturesUpdatedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.FirstFrameReadyEvent;
import com.renvevex.lime.hlsdk.models.gss.events.GssSessionAlertEvent;
import com.renvevex.lime.hlsdk.models.gss.events.GssSessionJoinedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.GssStateRefreshedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantAddedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantDeletedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantRejectedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantStreamChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoLockAcquiredEvent;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoLockDeniedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoLockReleasedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoResourceEvent;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoTransformationMatrixChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ReceptionRequestCanceledEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ReceptionRequestedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ResourceUploadedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.SessionArTrackingStatusChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.SessionTelestrationModeChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.TelestrationToggledEvent;
import com.renvevex.lime.hlsdk.models.renderer.RenderableARGB;
import com.renvevex.lime.hlsdk.models.renderer.events.CallProfileChanged;
import com.renvevex.lime.hlsdk.models.renderer.events.CameraOnOffEvent;
import com.renvevex.lime.hlsdk.models.renderer.events.ParticipantImageMirrorXEvent;
import com.renvevex.lime.hlsdk.models.renderer.events.ParticipantImageMirrorYEvent;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationModel;
import com.renvevex.lime.hlsdk.views.TelestrationGestureHandler;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

/**
 * index class for event bus that lets the library look up subscriber methods
 * without reflection.
 * <p>
 * See EventBusBuilder for more details.
 */
public class HLEventBusIndex implements SubscriberInfoIndex {

    /**
     * Keyed by subscriber class; written only during static initialization, so its contents stay
     * fixed afterwards and are only read through getSubscriberInfo.
     */
    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        // Must be created before the putIndex calls below, since putIndex writes into it and would
        // otherwise hit a null map.
        SUBSCRIBER_INDEX = new HashMap<>();

        // The true argument tells EventBus to also check this subscriber's superclasses for
        // handlers. Each method string must equal the Java method name exactly, with a parameter
        // of the listed event type, or EventBus cannot bind it at registration.
        putIndex(new SimpleSubscriberInfo(TelestrationGestureHandler.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("handleTelestrationEnabledEvent", TelestrationToggledEvent.class),
        }));

        // Entries given only a name and event type use the defaults: delivered on the posting
        // thread, priority 0, not sticky. The four entries that spell out ThreadMode.POSTING, 0,
        // true differ only by being sticky, so when InCallActivity registers it at once receives
        // the last sticky event of those types, such as a GssSessionJoinedEvent posted before the
        // activity existed.
        putIndex(new SimpleSubscriberInfo(InCallActivity.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("handlePhotoLockDeniedEvent", PhotoLockDeniedEvent.class),
            new SubscriberMethodInfo("handlePhotoLockAcquiredEvent", PhotoLockAcquiredEvent.class),
            new SubscriberMethodInfo("handlePhotoLockReleasedEvent", PhotoLockReleasedEvent.class),
            new SubscriberMethodInfo("onUserPermissionsUpdatedEvent", UserPermissionsUpdatedEvent.class),
            new SubscriberMethodInfo("handleReceptionRequested", ReceptionRequestedEvent.class),
            new SubscriberMethodInfo("onParticipantRejected", ParticipantRejectedEvent.class),
            new SubscriberMethodInfo("handleReceptionRequestCanceled", ReceptionRequestCanceledEvent.class, ThreadMode.POSTING, 0, true),
            new SubscriberMethodInfo("onDocSharingChangedEvent", DocSharingChangedEvent.class),
            new SubscriberMethodInfo("onDocumentModeChanged", DocSharingModeChangedEvent.class),
            new SubscriberMethodInfo("onDocSharingCurrentPageChanged", DocSharingCurrentPageChangedEvent.class),
            new SubscriberMethodInfo("onResourceUploaded", ResourceUploadedEvent.class),
            new SubscriberMethodInfo("onDocumentSharingResourceReady", DocSharingResourceReadyEvent.class),
            new SubscriberMethodInfo("onPhotoResourceEvent", PhotoResourceEvent.class),
            new SubscriberMethodInfo("onCallFinished", CallFinishedEvent.class),
            new SubscriberMethodInfo("onGssSessionJoined", GssSessionJoinedEvent.class, ThreadMode.POSTING, 0, true),
            new SubscriberMethodInfo("handleGssStateRefreshedEvent", GssStateRefreshedEvent.class, ThreadMode.POSTING, 0, true),
            new SubscriberMethodInfo("onCallProfileChanged", CallProfileChanged.class, ThreadMode.POSTING, 0, true),
            new SubscriberMethodInfo("onCallDidChangeRoles", CallDidChangeRolesEvent.class),
            new SubscriberMethodInfo("onCallDidFreezeTaskField", CallDidFreezeTaskFieldEvent.class),
            new SubscriberMethodInfo("onCallWantsToFreezeLocalField", CallWantsToFreezeLocalFieldEvent.class),
            new SubscriberMethodInfo("onCameraOnOffToggled", CameraOnOffEvent.class),
            new SubscriberMethodInfo("onImageMirrorXEvent", ParticipantImageMirrorXEvent.class),
            new SubscriberMethodInfo("onImageMirrorYEvent", ParticipantImageMirrorYEvent.class),
            new SubscriberMethodInfo("onAllTelestrationCleared", TelestrationClearedEvent.class),
            new SubscriberMethodInfo("onTelestrationCreatedEvent", TelestrationCreatedEvent.class),
            new SubscriberMethodInfo("onFirstFrameReady", FirstFrameReadyEvent.class),
            new SubscriberMethodInfo("onParticipantAdded", ParticipantAddedEvent.class),
            new SubscriberMethodInfo("onParticipantDeleted", ParticipantDeletedEvent.class),
            new SubscriberMethodInfo("onParticipantStreamChanged", ParticipantStreamChangedEvent.class),
            new SubscriberMethodInfo("onArEnabledChanged", ArEnabledChangedEvent.class),
            new SubscriberMethodInfo("onSessionArTrackingStatusChanged", SessionArTrackingStatusChangedEvent.class),
            new SubscriberMethodInfo("onSessionTelestrationModeChanged", SessionTelestrationModeChangedEvent.class),
            new SubscriberMethodInfo("handleFeaturesUpdatedEvent", FeaturesUpdatedEvent.class),
            new SubscriberMethodInfo("handleDisabledFeaturesUpdatedEvent", DisabledFeaturesUpdatedEvent.class),
            new SubscriberMethodInfo("handleGssSessionAlertEvent", GssSessionAlertEvent.class),
        }));

        // RenderableARGB and TelestrationModel both subscribe to
        // PhotoTransformationMatrixChangedEvent, so one posted event reaches every registered
        // instance of either class.
        putIndex(new SimpleSubscriberInfo(RenderableARGB.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("handlePhotoTransformationMatrixChangedEvent", PhotoTransformationMatrixChangedEvent.class),
        }));

        // Overlaps InCallActivity on PhotoResourceEvent, DocSharingResourceReadyEvent and
        // ParticipantStreamChangedEvent; its handler for the last is named
        // onParticipantStreamIdChanged, and that string, not the activity's method name, is what
        // must match a method on LiveViewLayout.
        putIndex(new SimpleSubscriberInfo(LiveViewLayout.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onPhotoResourceEvent", PhotoResourceEvent.class),
            new SubscriberMethodInfo("onDocumentSharingResourceReady", DocSharingResourceReadyEvent.class),
            new SubscriberMethodInfo("onParticipantStreamIdChanged", ParticipantStreamChangedEvent.class),
        }));

        // Same event and method name as the RenderableARGB entry, but bound to a different class,
        // so the two entries do not collide in the map.
        putIndex(new SimpleSubscriberInfo(TelestrationModel.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("handlePhotoTransformationMatrixChangedEvent", PhotoTransformationMatrixChangedEvent.class),
        }));

    }

    /**
     * Uses the subscriber class as key, so a second putIndex for the same class would replace the
     * first entry rather than merge their method lists.
     */
    private static void putIndex(SubscriberInfo info) {
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    /**
     * Called by EventBus for each class it inspects when an object registers; a null result makes
     * EventBus fall back to finding that class's handlers by reflection.
     */
    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
        // Both branches return the map result, so a class absent from the table, including a
        // subclass that is not indexed itself, yields null.
        if (info != null) {
            return info;
        } else {
            return null;
        }
    }
}
