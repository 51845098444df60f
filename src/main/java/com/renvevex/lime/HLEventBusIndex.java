/*
 * Maps subscriber classes to precomputed lists of their EventBus handler methods, so registration
 * need not scan those classes by reflection. The static block builds one SimpleSubscriberInfo per
 * listed class. Each entry names handler methods as strings, paired with the event type and, where
 * given, a thread mode, priority and sticky flag. putIndex stores each entry in one shared map.
 * When an EventBus built with this object passed to addIndex registers a subscriber, it asks
 * getSubscriberInfo for that class; a miss returns null and EventBus tries its other indexes or
 * reflection instead.
 */
package com.renvevex.lime;

import com.renvevex.lime.controllers.AppMainScreen;
import com.renvevex.lime.controllers.ClientActivity;
import com.renvevex.lime.controllers.ContactRequestActivity;
import com.renvevex.lime.controllers.InviteFriendsActivity;
import com.renvevex.lime.controllers.MyAccountActivity;
import com.renvevex.lime.controllers.SendInviteToCallActivity;
import com.renvevex.lime.controllers.session.ConnectingToCallRolloverActivity;
import com.renvevex.lime.controllers.session.ConnectingToHelpSpaceActivity;
import com.renvevex.lime.controllers.session.ConnectingToSessionActivity;
import com.renvevex.lime.controllers.session.EndCallManager;
import com.renvevex.lime.controllers.session.IncomingCallActivity;
import com.renvevex.lime.controllers.session.OutgoingCallActivity;
import com.renvevex.lime.controllers.session.OutgoingCallBase;
import com.renvevex.lime.events.SessionCreatedEvent;
import com.renvevex.lime.events.VideoRequestAcceptedEvent;
import com.renvevex.lime.events.VideoRequestCanceledEvent;
import com.renvevex.lime.events.VideoRequestDeclinedEvent;
import com.renvevex.lime.events.VideoRequestedEvent;
import com.renvevex.lime.fragments.ContactCollectionFragment;
import com.renvevex.lime.fragments.EnterpriseDirectoryCollectionFragment;
import com.renvevex.lime.fragments.FavoritesCollectionFragment;
import com.renvevex.lime.fragments.PersonalContactCollectionFragment;
import com.renvevex.lime.fragments.RecentContactsCollectionFragment;
import com.renvevex.lime.fragments.SendIndirectInviteFragment;
import com.renvevex.lime.fragments.TagsAndCommentsPostCallFragment;
import com.renvevex.lime.fragments.TeamContactCollectionFragment;
import com.renvevex.lime.hlsdk.client.events.AccountInfoChangedEvent;
import com.renvevex.lime.hlsdk.client.events.AvatarChangedEvent;
import com.renvevex.lime.hlsdk.client.events.CallableInfoChangedEvent;
import com.renvevex.lime.hlsdk.client.events.ContactRequestAddedEvent;
import com.renvevex.lime.hlsdk.client.events.ContactRequestEvent;
import com.renvevex.lime.hlsdk.client.events.ContactRequestRemovedEvent;
import com.renvevex.lime.hlsdk.client.events.ContactRequestsUpdatedEvent;
import com.renvevex.lime.hlsdk.client.events.EnterpriseContactRefreshEvent;
import com.renvevex.lime.hlsdk.client.events.FriendInvitedEvent;
import com.renvevex.lime.hlsdk.client.events.HLFullClientConnection;
import com.renvevex.lime.hlsdk.client.events.LogoutEvent;
import com.renvevex.lime.hlsdk.client.events.NamedChangedEvent;
import com.renvevex.lime.hlsdk.client.events.OnEnterpriseUpdatedEvent;
import com.renvevex.lime.hlsdk.client.events.OnHelpSpaceSessionReceivedEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionCreatedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestAcceptedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestCanceledBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestDeclinedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OneTimeUseLinkInviteResultEvent;
import com.renvevex.lime.hlsdk.client.events.PasswordChangedEvent;
import com.renvevex.lime.hlsdk.client.events.PasswordPolicyRetrievedEvent;
import com.renvevex.lime.hlsdk.client.events.PersonalContactsUpdatedEvent;
import com.renvevex.lime.hlsdk.client.events.PhoneChangedEvent;
import com.renvevex.lime.hlsdk.client.events.RecentCallsRefreshedEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshEnterpriseEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserHelpSpaceUrlEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserInfoEvent;
import com.renvevex.lime.hlsdk.client.events.UpdateUserInfoEvent;
import com.renvevex.lime.hlsdk.events.AnalyticsEvent;
import com.renvevex.lime.hlsdk.events.VideoInviteResultEvent;
import com.renvevex.lime.hlsdk.misc.theme.MainColorChangedEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.DisclaimerRequiredEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestDeclinedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.CallFinishedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.CallReadyEvent;
import com.renvevex.lime.hlsdk.models.gss.events.GssSessionJoinedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantAddedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantRejectedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ReceptionRequestedEvent;
import com.renvevex.lime.services.BallyhooService;
import com.renvevex.lime.services.FcmListenerService;
import com.renvevex.lime.services.HLInCallService;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

/**
 * EventBus consults this index by exact class, so each concrete subscriber type that should avoid
 * reflection needs its own entry below.
 */
public class HLEventBusIndex implements SubscriberInfoIndex {
    /**
     * Keyed by the subscriber's runtime class. It is written only from the static block, during
     * class initialization, which the JVM runs once before any getSubscriberInfo call can read it.
     */
    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        // Must be assigned before the first putIndex call, since putIndex writes straight into
        // this field.
        SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

        // SimpleSubscriberInfo takes the subscriber class, the should-check-superclass flag (true
        // for every entry here), and the handler list. A two-argument SubscriberMethodInfo means
        // posting-thread delivery, priority 0 and not sticky. Handlers are looked up by the method
        // name string when EventBus asks for them, so renaming a method without changing its
        // string here makes registration throw an EventBusException.
        putIndex(new SimpleSubscriberInfo(ContactCollectionFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEnterpriseContactRefresh", EnterpriseContactRefreshEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(TagsAndCommentsPostCallFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onRecentCallsRefreshedEvent", RecentCallsRefreshedEvent.class),
        }));

        // A handler is picked by event class, not by name, so every registered
        // IncomingCallActivity gets each posted VideoRequestAcceptedEvent and
        // VideoRequestCanceledEvent.
        putIndex(new SimpleSubscriberInfo(IncomingCallActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onVideoRequestAccepted", VideoRequestAcceptedEvent.class),
            new SubscriberMethodInfo("onVideoRequestCanceled", VideoRequestCanceledEvent.class),
        }));

        // OutgoingCallActivity and OutgoingCallBase each have an entry, and some event types
        // appear in both. While EventBus walks a subscriber's superclasses it queries this index
        // again for each ancestor, so handlers declared in a base class are found through that
        // class's own entry.
        putIndex(new SimpleSubscriberInfo(OutgoingCallActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onSessionCreated", SessionCreatedEvent.class),
            new SubscriberMethodInfo("onVideoRequestCanceled", VideoRequestCanceledEvent.class),
            new SubscriberMethodInfo("onVideoRequested", VideoRequestedEvent.class),
            new SubscriberMethodInfo("onVideoRequestAccepted", VideoRequestAcceptedEvent.class),
            new SubscriberMethodInfo("onVideoRequestDeclined", VideoRequestDeclinedEvent.class),
        }));

        // BallyhooService is the only entry subscribed to the Ballyhoo session event types listed
        // here. The app-level VideoRequested, Accepted, Declined and Canceled events go to the
        // activity entries instead.
        putIndex(new SimpleSubscriberInfo(BallyhooService.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onRefreshed", RefreshUserEvent.class),
            new SubscriberMethodInfo("onContactRequestAdded", ContactRequestAddedEvent.class),
            new SubscriberMethodInfo("onSessionCreated", OnSessionCreatedBallyhooEvent.class),
            new SubscriberMethodInfo("onSessionVideoRequested", OnSessionVideoRequestedBallyhooEvent.class),
            new SubscriberMethodInfo("onSessionVideoRequestAccepted", OnSessionVideoRequestAcceptedBallyhooEvent.class),
            new SubscriberMethodInfo("onSessionVideoRequestDeclined", OnSessionVideoRequestDeclinedBallyhooEvent.class),
            new SubscriberMethodInfo("onSessionVideoRequestCanceled", OnSessionVideoRequestCanceledBallyhooEvent.class),
        }));

        // onParticipantRejected is registered sticky, with posting-thread delivery and priority 0.
        // If a ParticipantRejectedEvent was sent with postSticky before this activity registers,
        // register delivers that most recent event to the handler at once. The remaining handlers
        // only see events posted after registration.
        putIndex(new SimpleSubscriberInfo(ConnectingToHelpSpaceActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onUserHelpSpaceUrlRefreshed", RefreshUserHelpSpaceUrlEvent.class),
            new SubscriberMethodInfo("onVideoRequested", VideoRequestedEvent.class),
            new SubscriberMethodInfo("handleReceptionRequested", ReceptionRequestedEvent.class),
            new SubscriberMethodInfo("onReceivedHelpSpaceSession", OnHelpSpaceSessionReceivedEvent.class),
            new SubscriberMethodInfo("onVideoRequestAccepted", VideoRequestAcceptedEvent.class),
            new SubscriberMethodInfo("onVideoRequestDeclined", VideoRequestDeclinedEvent.class),
            new SubscriberMethodInfo("onVideoRequestCanceled", VideoRequestCanceledEvent.class),
            new SubscriberMethodInfo("onGssSessionJoined", GssSessionJoinedEvent.class),
            new SubscriberMethodInfo("onParticipantRejected", ParticipantRejectedEvent.class, ThreadMode.POSTING, 0, true),
        }));

        // CallableInfoChangedEvent has four subscribers in this index: this fragment,
        // PersonalContactCollectionFragment, EnterpriseDirectoryCollectionFragment and
        // FavoritesCollectionFragment. One post reaches every registered instance of all four.
        putIndex(new SimpleSubscriberInfo(TeamContactCollectionFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onContactInfoChanged", CallableInfoChangedEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(MyAccountActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onNameChanged", NamedChangedEvent.class),
            new SubscriberMethodInfo("onPasswordChanged", PasswordChangedEvent.class),
            new SubscriberMethodInfo("onAvatarChanged", AvatarChangedEvent.class),
            new SubscriberMethodInfo("onPhoneChanged", PhoneChangedEvent.class),
            new SubscriberMethodInfo("onPasswordPolicyRetrieved", PasswordPolicyRetrievedEvent.class),
        }));

        // This entry has the same sticky onParticipantRejected as ConnectingToHelpSpaceActivity.
        // It also subscribes to CallReadyEvent, which that activity does not.
        putIndex(new SimpleSubscriberInfo(ConnectingToSessionActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("handleReceptionRequested", ReceptionRequestedEvent.class),
            new SubscriberMethodInfo("onReceivedHelpSpaceSession", OnHelpSpaceSessionReceivedEvent.class),
            new SubscriberMethodInfo("onVideoRequestAccepted", VideoRequestAcceptedEvent.class),
            new SubscriberMethodInfo("onVideoRequestDeclined", VideoRequestDeclinedEvent.class),
            new SubscriberMethodInfo("onVideoRequested", VideoRequestedEvent.class),
            new SubscriberMethodInfo("onParticipantRejected", ParticipantRejectedEvent.class, ThreadMode.POSTING, 0, true),
            new SubscriberMethodInfo("onCallReady", CallReadyEvent.class),
            new SubscriberMethodInfo("onGssSessionJoined", GssSessionJoinedEvent.class),
        }));

        // onRefreshUserInfo is sticky, so the last RefreshUserInfoEvent sent with postSticky
        // reaches a newly registered SendInviteToCallActivity during register, without waiting for
        // the next refresh. SendIndirectInviteFragment and AppMainScreen mark the same event
        // sticky.
        putIndex(new SimpleSubscriberInfo(SendInviteToCallActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onRefreshUserInfo", RefreshUserInfoEvent.class, ThreadMode.POSTING, 0, true),
            new SubscriberMethodInfo("handleOneTimeUseLinkInviteResultEvent", OneTimeUseLinkInviteResultEvent.class),
            new SubscriberMethodInfo("onCallFinished", CallFinishedEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(ContactRequestActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onIncomingContactRequestsUpdated", ContactRequestsUpdatedEvent.class),
            new SubscriberMethodInfo("onContactRequestAdded", ContactRequestAddedEvent.class),
            new SubscriberMethodInfo("onContactRequestRemoved", ContactRequestRemovedEvent.class),
        }));

        // OutgoingCallBase lists only its own handlers. Subclasses get these through the
        // superclass lookup, not by copying them into their own entries.
        putIndex(new SimpleSubscriberInfo(OutgoingCallBase.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onCallReady", CallReadyEvent.class),
            new SubscriberMethodInfo("onVideoRequested", VideoRequestedEvent.class),
            new SubscriberMethodInfo("onVideoRequestDeclined", VideoRequestDeclinedEvent.class),
            new SubscriberMethodInfo("onGssSessionJoined", GssSessionJoinedEvent.class),
        }));

        // onHLConnectionChanged uses ThreadMode.MAIN: EventBus calls it on the Android main
        // thread, directly if the post came from that thread and through the main-thread queue
        // otherwise. Every other handler in this entry runs on whatever thread posted the event.
        putIndex(new SimpleSubscriberInfo(ClientActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onHLConnectionChanged", HLFullClientConnection.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("handleLogout", LogoutEvent.class),
            new SubscriberMethodInfo("onEnterpriseUpdated", OnEnterpriseUpdatedEvent.class),
            new SubscriberMethodInfo("onRefreshed", RefreshUserEvent.class, ThreadMode.POSTING, 0, true),
            new SubscriberMethodInfo("onDisclaimerRequiredEvent", DisclaimerRequiredEvent.class),
        }));

        // onPersonalContactsUpdated combines MAIN delivery with sticky. A
        // PersonalContactsUpdatedEvent held from an earlier postSticky is replayed on
        // registration, and like later posts it reaches the handler on the main thread.
        putIndex(new SimpleSubscriberInfo(PersonalContactCollectionFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onPersonalContactsUpdated", PersonalContactsUpdatedEvent.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onContactInfoChanged", CallableInfoChangedEvent.class),
        }));

        // onContactRequestRemoved is declared here for ContactRequestEvent, not
        // ContactRequestRemovedEvent as in ContactRequestActivity. Matching goes by that event
        // class, plus any subclasses when EventBus event inheritance is on, regardless of the
        // method's name.
        putIndex(new SimpleSubscriberInfo(AppMainScreen.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onAccountInfoChanged", AccountInfoChangedEvent.class),
            new SubscriberMethodInfo("onUpdateUserInfo", UpdateUserInfoEvent.class),
            new SubscriberMethodInfo("onRefreshEnterprise", RefreshEnterpriseEvent.class, ThreadMode.POSTING, 0, true),
            new SubscriberMethodInfo("onContactRequestAdded", ContactRequestAddedEvent.class),
            new SubscriberMethodInfo("onContactRequestRemoved", ContactRequestEvent.class),
            new SubscriberMethodInfo("onAvatarChanged", AvatarChangedEvent.class),
            new SubscriberMethodInfo("onContactRequestsUpdated", ContactRequestsUpdatedEvent.class),
            new SubscriberMethodInfo("onRefreshUserInfo", RefreshUserInfoEvent.class, ThreadMode.POSTING, 0, true),
            new SubscriberMethodInfo("onMainColorChangedEvent", MainColorChangedEvent.class),
        }));

        // This is one of the four CallableInfoChangedEvent subscribers and has no other handlers.
        putIndex(new SimpleSubscriberInfo(EnterpriseDirectoryCollectionFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onContactInfoChanged", CallableInfoChangedEvent.class),
        }));

        // This entry's only handler is for video request cancellation. Other video request events
        // posted while it is registered are not delivered to it.
        putIndex(new SimpleSubscriberInfo(ConnectingToCallRolloverActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onVideoRequestCanceled", VideoRequestCanceledEvent.class),
        }));

        // EndCallManager needs an entry because it is registered as a plain object, not through an
        // activity.
        putIndex(new SimpleSubscriberInfo(EndCallManager.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onCallFinished", CallFinishedEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(FavoritesCollectionFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onContactInfoChanged", CallableInfoChangedEvent.class),
        }));

        // The method string refreshRecentCalls is what EventBus resolves on
        // RecentContactsCollectionFragment. The handler name need not follow any on-Event pattern,
        // only match the declared method exactly.
        putIndex(new SimpleSubscriberInfo(RecentContactsCollectionFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("refreshRecentCalls", RecentCallsRefreshedEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(SendIndirectInviteFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onRefreshUserInfo", RefreshUserInfoEvent.class, ThreadMode.POSTING, 0, true),
            new SubscriberMethodInfo("handleOneTimeUseLinkInviteResultEvent", OneTimeUseLinkInviteResultEvent.class),
        }));

        // SessionVideoRequestDeclinedEvent here is the galdr model event, a different class from
        // the VideoRequestDeclinedEvent the call activities subscribe to. Posting one does not
        // reach the other's handlers.
        putIndex(new SimpleSubscriberInfo(HLInCallService.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onSessionVideoRequestDeclined", SessionVideoRequestDeclinedEvent.class),
            new SubscriberMethodInfo("onAnalyticsEvent", AnalyticsEvent.class),
            new SubscriberMethodInfo("onVideoInviteResult", VideoInviteResultEvent.class),
            new SubscriberMethodInfo("onParticipantAdded", ParticipantAddedEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(InviteFriendsActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onFriendInvited", FriendInvitedEvent.class),
        }));

        // FcmListenerService receives HLFullClientConnection on the posting thread, while
        // ClientActivity receives the same event type on the main thread. One post can therefore
        // run the two handlers on different threads.
        putIndex(new SimpleSubscriberInfo(FcmListenerService.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onHLConnectionEventChanged", HLFullClientConnection.class),
        }));

    }

    /**
     * HashMap.put replaces any earlier value, so if a class were passed twice only its last
     * SubscriberInfo would remain.
     */
    private static void putIndex(SubscriberInfo info) {
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        // The lookup matches the exact class object only. A subclass of a listed class gets null
        // here for its own level, though its ancestors are still found when EventBus queries them.
        SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
        // Null means the class is not listed. EventBus then asks its other indexes and, failing
        // those, scans the class by reflection, so returning null does not by itself stop
        // registration.
        if (info != null) {
            return info;
        } else {
            return null;
        }
    }
}
