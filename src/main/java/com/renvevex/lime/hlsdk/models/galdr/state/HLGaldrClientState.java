package com.renvevex.lime.hlsdk.models.galdr.state;

import android.text.TextUtils;

import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.GssSessionAuth;
import com.renvevex.libballyhooj.client.models.User;
import com.renvevex.lime.hlsdk.client.HLCall;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;
import com.renvevex.lime.hlsdk.client.model.NoAnswerReason;
import com.renvevex.lime.hlsdk.models.UserInterface;
import com.renvevex.lime.hlsdk.models.galdr.GaldrVideoEntryInfoBuilder;
import com.renvevex.lime.hlsdk.models.galdr.HLGaldrClient;
import com.renvevex.lime.hlsdk.models.galdr.events.AcceptVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.CancelVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.ConnectToHelpSpaceEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.DeclineVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.LeaveVideoSessionEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestAcceptedEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestCanceledEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestDeclinedEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.StartVideoSessionEvent;
import com.renvevex.lime.hlsdk.models.gss.events.GssSessionJoinedEvent;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * One state of the Galdr call machine. HLGaldrClient holds the current state and hands it the
 * app's call requests and the server's video request pushes; each state acts on what it expects
 * and logs the rest. A state holds no call data: the call in progress is the client's active
 * entry info.
 */
public abstract class HLGaldrClientState {

    public enum States {
        NO_ACTIVE_SESSION,
        SENT_VIDEO_REQUEST,
        HAS_ACTIVE_SESSION,
        RECEIVED_VIDEO_REQUEST;

        /**
         * A new instance each time; states compare equal by their constant.
         */
        public HLGaldrClientState getState() {
            switch (this) {
                case SENT_VIDEO_REQUEST:
                    return new SentVideoRequest();
                case HAS_ACTIVE_SESSION:
                    return new HasActiveSession();
                case RECEIVED_VIDEO_REQUEST:
                    return new ReceivedVideoRequest();
                default:
                    return new NoActiveSession();
            }
        }

        public boolean isEqualTo(HLGaldrClientState state) {
            return state != null && state.type == this;
        }
    }

    private final States type;

    HLGaldrClient hlGaldrClient;

    HLGaldrClientState(States type) {
        this.type = type;
    }

    public void setHlGaldrClient(HLGaldrClient hlGaldrClient) {
        this.hlGaldrClient = hlGaldrClient;
    }

    public void startVideoSession(StartVideoSessionEvent event) {
        ignore("startVideoSession");
    }

    public void connectToHelpSpace(ConnectToHelpSpaceEvent event) {
        ignore("connectToHelpSpace");
    }

    public void connectToCallRollover(int enterpriseId, int groupId) {
        ignore("connectToCallRollover");
    }

    public void acceptVideoRequest(AcceptVideoRequestEvent event) {
        ignore("acceptVideoRequest");
    }

    public void declineVideoRequest(DeclineVideoRequestEvent event) {
        ignore("declineVideoRequest");
    }

    public void cancelVideoRequest(CancelVideoRequestEvent event) {
        ignore("cancelVideoRequest");
    }

    public void leaveVideoSession(LeaveVideoSessionEvent event) {
        ignore("leaveVideoSession");
    }

    public void onCallReady() {
        ignore("onCallReady");
    }

    public void onSessionVideoRequestAccepted(SessionVideoRequestAcceptedEvent event) {
        ignore("onSessionVideoRequestAccepted");
    }

    public void onSessionVideoRequestCanceled(SessionVideoRequestCanceledEvent event) {
        ignore("onSessionVideoRequestCanceled");
    }

    public void onSessionVideoRequestDeclined(SessionVideoRequestDeclinedEvent event) {
        ignore("onSessionVideoRequestDeclined");
    }

    /**
     * Outside NoActiveSession the user is taken: a request for any other session is declined as
     * busy. A repeat of the request for the call in progress is ignored.
     */
    public void onVideoRequestReceived(HLVideoEntryInfo info) {
        HLVideoEntryInfo active = hlGaldrClient.getActiveGaldrCallEntryInfo();
        if (active != null && TextUtils.equals(active.getSessionId(), info.getSessionId())) {
            ignore("onVideoRequestReceived");
            return;
        }
        hlGaldrClient.declineSessionVideoRequest(info.getSessionId(), info.getRequestId(), NoAnswerReason.CALL_BUSY, "");
    }

    /**
     * A push names the call in progress when it carries its session id. With no active entry info
     * (a rollover request, whose session is not known yet) every push counts.
     */
    boolean isForActiveCall(String sessionId) {
        HLVideoEntryInfo active = hlGaldrClient.getActiveGaldrCallEntryInfo();
        return active == null || TextUtils.equals(active.getSessionId(), sessionId);
    }

    void moveTo(States state) {
        hlGaldrClient.setClientState(state.getState());
    }

    /**
     * Entry info for a session the server made; the contact is the first other user in it.
     */
    GaldrVideoEntryInfoBuilder entryInfoFor(GaldrSession session) {
        GaldrVideoEntryInfoBuilder builder = new GaldrVideoEntryInfoBuilder(null, null).setSession(session);
        User other = session.getNextOtherUser(hlGaldrClient.getCurrentUser().getId());
        return other == null ? builder : builder.setUser(other);
    }

    /**
     * Joins the GSS session of the call once its session auth is fetched.
     */
    void joinGssSession(HLVideoEntryInfo info) {
        hlGaldrClient.getGssSessionAuth(info.getSessionToken()).addBlocks(auth -> {
            joinGssSession(info, (GssSessionAuth) auth);
            return true;
        }, e -> {
            Timber.e(e, "no GSS session auth for %s", info.getSessionId());
            EventBus.getDefault().post(new GssSessionJoinedEvent(false, e));
            return e;
        });
    }

    /**
     * HLClient.startCall makes the call's deferred and hands the call to HLGssVideoManager, which
     * connects, authenticates and joins; its session ready reaches onCallReady and the in-call
     * screen through HLCallDelegateImpl.
     */
    void joinGssSession(HLVideoEntryInfo info, GssSessionAuth auth) {
        UserInterface user = hlGaldrClient.getCurrentUser();
        HLClient.getInstance().startCall(new HLCall(info.getSessionId(), auth.getGssToken(),
                user.getAuthToken(), auth.getGssServer(), HLClient.getInstance().getTorvaTorApiKey(),
                user.getName(), user.getAvatar().getUrl(), true, true), hlGaldrClient.getContext());
    }

    static void post(Object event) {
        EventBus.getDefault().post(event);
    }

    private void ignore(String what) {
        Timber.d("%s ignores %s", this, what);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HLGaldrClientState && ((HLGaldrClientState) o).type == type;
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public String toString() {
        return type.name();
    }
}
