/*
 * Abstract base for clients of a GSS session server; it keeps the session auth, participant token,
 * join data and state, and receives GssClientDelegate callbacks. mGssClient starts as the
 * NullClient placeholder, and connectToGss replaces it with a real GssClient once setSessionAuth
 * or a subclass has supplied the auth. After that, _authenticate must succeed before _info, _join,
 * _leave and _checkPendingCall, because they all send the token it stores. shutdownGssClient stops
 * the real client and restores the placeholder. The delegate methods are defaults for subclasses
 * to override.
 */
package com.renvevex.lime.hlsdk.models.gss;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.renvevex.libballyhooj.client.NullClient;
import com.renvevex.libballyhooj.client.models.GssSessionAuth;
import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.gss.GssClient;
import com.renvevex.libballyhooj.gss.GssClientDelegate;
import com.renvevex.libballyhooj.gss.GssClientInterface;
import com.renvevex.libballyhooj.gss.models.Access;
import com.renvevex.libballyhooj.gss.models.GssSessionJoinResponse;
import com.renvevex.libballyhooj.gss.models.GssSessionReadyInfo;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.ReceptionUser;
import com.renvevex.libballyhooj.gss.models.RejectedReason;
import com.renvevex.libballyhooj.gss.models.state.GssSessionState;
import com.renvevex.lime.hlsdk.client.HLClient;

import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import timber.log.Timber;

public abstract class HLGssClient implements GssClientDelegate {

    /**
     * Used when the server URI gives no port; the secure scheme is the only thing that turns on
     * the secure flag.
     */
    private static final int GSS_PORT = 443;

    private static final String GSS_SCHEME = "gss";
    private static final String GSS_SCHEME_SECURE = "gss+ssl";

    @Retention(RetentionPolicy.SOURCE)
    public @interface ParticipantType {
    }

    public static final String PARTICIPANT_TYPE_GUEST = "guest";
    public static final String PARTICIPANT_TYPE_OWNER = "owner";

    public static final String AR_CHANNEL_VIDEO = "video";
    public static final String AR_CHANNEL_OPENTOK = "opentok";

    /**
     * Sent with _join as the state schema versions this client accepts; getSchema later reads back
     * the version of the state received.
     */
    private static final Integer[] SUPPORTED_SCHEMAS = {1, 2, 3, 4, 5, 6, 7, 8};

    /**
     * The NullClient placeholder marks "not connected"; isActive and shutdownGssClient both test
     * for it with instanceof.
     */
    GssClientInterface mGssClient = NullClient.getInstance();
    GssSessionAuth mGssSessionAuth;
    GssSessionJoinResponse mGssSessionJoinResponse;
    GssSessionReadyInfo mGssSessionReadyInfo;
    GssSessionState mGssSessionState;

    String mParticipantToken;
    /**
     * Stays "guest" until _authenticate reads the granted permissions.
     */
    String mParticipantType = "guest";
    int mRevision;
    String callId;
    String requestId;

    HLGssClient() {
        // NA
    }

    /**
     * True only after connectToGss has installed a real GssClient and before shutdownGssClient
     * runs.
     */
    public boolean isActive() {
        return !(mGssClient instanceof NullClient);
    }

    public void setSessionAuth(GssSessionAuth sessionAuth) {
        mGssSessionAuth = sessionAuth;
    }

    /**
     * Prefers the id from the join response; if there is none, uses the callId field when it is
     * non-empty, and otherwise returns null.
     */
    public String getCallId() {
        String callId = null;
        if (mGssSessionJoinResponse != null) {
            callId = mGssSessionJoinResponse.getCallId();
        } else if (!TextUtils.isEmpty(this.callId)) {
            callId = this.callId;
        }
        return callId;
    }

    public GssSessionState getGssSessionState() {
        return mGssSessionState;
    }

    /**
     * Returns 1 until session state has been received, then returns that state's version.
     */
    public int getSchema() {
        int schema = 1;
        if (mGssSessionState != null) {
            schema = mGssSessionState.getVersion();
        }
        return schema;
    }

    /**
     * Returns with only a warning when no session auth is set, so callers must set mGssSessionAuth
     * first.
     */
    public void connectToGss() {
        Timber.d(">>>>>>> connecting to GSS on: %s", this);
        if (mGssSessionAuth == null) {
            Timber.w("failed to connect to GSS: session auth is null");
            return;
        }

        final ConnectionConfiguration connectionConfiguration = createConnectionConfigurationFromUrl();

        // A client that is already active is kept as it is, so calling this again does not
        // reconnect or re-register the delegate.
        if (!isActive()) {
            mGssClient = new GssClient(connectionConfiguration);
            Timber.d(">>>>>>> new GssClient: %s", mGssClient);
            mGssClient.setGssClientDelegate(this);
        }
    }

    /**
     * Returns null when there is no auth or the server string cannot be parsed, with the exception
     * only logged.
     */
    ConnectionConfiguration createConnectionConfigurationFromUrl() {
        if (mGssSessionAuth == null) {
            Timber.w("failed to create connection configuration: session auth is null");
            return null;
        }

        final String gssServer = mGssSessionAuth.getGssServer();
        ConnectionConfiguration connectionConfiguration = null;
        try {
            URI uri = new URI(gssServer);
            boolean secure = GSS_SCHEME_SECURE.equals(uri.getScheme());
            int port = uri.getPort() > 0 ? uri.getPort() : GSS_PORT;
            connectionConfiguration = new ConnectionConfiguration(
                    uri.getHost(),
                    port,
                    secure,
                    "401",
                    "110",
                    HLClient.getInstance().getTorvaTorApiKey());
        } catch (Exception e) {
            Timber.e(e, "failed to parse GSS URL: %s", gssServer);
        }
        return connectionConfiguration;
    }

    /**
     * The callback stores the access token used by the other session calls and returns true as its
     * result rather than the Access.
     */
    Deferred _authenticate(final String gssToken, final String userToken, final String deviceId) {
        Deferred df = mGssClient.authenticate(gssToken, userToken, deviceId);
        df.addCallback(new Callback<Access>() {
            @Override
            public Object cb(Access acc) throws Exception {
                mParticipantToken = acc.getToken();
                // The owner type is chosen only when the permission list contains "owner"; any
                // other permission set makes the participant a guest.
                if (acc.getPermissions().contains("owner")) {
                    setParticipantType(PARTICIPANT_TYPE_OWNER);
                } else {
                    setParticipantType(PARTICIPANT_TYPE_GUEST);
                }
                return true;
            }
        });
        return df;
    }

    Deferred _info() {
        return mGssClient.info(mParticipantToken);
    }

    /**
     * Advertises video as the only AR channel and reports no AR capability, along with the
     * supported schema list.
     */
    Deferred _join(final String sessionToken, final String originId, final String channel) {
        final HashMap<String, Object> meta = new HashMap<>();
        meta.put("ar_channel", new Object[]{AR_CHANNEL_VIDEO});
        meta.put("ar_capable", false);
        return mGssClient.join(mParticipantToken, sessionToken, SUPPORTED_SCHEMAS, originId, meta, channel);
    }

    Deferred _leave() {
        return mGssClient.leave(mParticipantToken);
    }

    Deferred _checkPendingCall() {
        return mGssClient.checkPendingCall(mParticipantToken);
    }

    /**
     * The error handler discards the throwable and returns null; _castCommand does the same
     * through its own handler.
     */
    Deferred _sendCommand(String sessionId, String cmd, Object[] params) {
        Deferred df = mGssClient.sendCommand(sessionId, cmd, params);
        df.addBlocks(
                o -> null,
                e -> ignoreSendCommandFailure(e));
        return df;
    }

    /**
     * Takes no action with the error and returns null, which becomes the error branch's result.
     */
    static Object ignoreSendCommandFailure(Throwable e) {
        return null;
    }

    Deferred _castCommand(String sessionId, String cmd, Object[] params) {
        Deferred df = mGssClient.castCommand(sessionId, cmd, params);
        df.addBlocks(
                o -> null,
                e -> ignoreCastCommandFailure(e));
        return df;
    }

    static Object ignoreCastCommandFailure(Throwable e) {
        return null;
    }

    /**
     * This and the chat and reception callbacks only log, then return null or false.
     */
    @Override
    public Object gssClientSessionCommand(String userId, String sessionId, String from, String func, HashMap<String, Object> payload) {
        Timber.d("gssClientSessionCommand");
        return null;
    }


    @Override
    public boolean gssClientSessionChat(String userId, String sessionId, String from, String chat) {
        Timber.d("gssClientSessionChat");
        return false;
    }

    @Override
    public boolean gssReceptionRequested(String userId, String sessionId, ReceptionUser requester) {
        Timber.d("gssClientReceptionRequested for user %s", requester.getDisplayName());
        return false;
    }

    /**
     * Clears only the client, the ready info and the join response; the session auth, token,
     * participant type and state remain for a later connectToGss.
     */
    protected void shutdownGssClient() {
        Timber.d(">>>>>>> shutdownGssClient");
        if (!(mGssClient instanceof NullClient)) {
            Timber.d(">>>>>>> shutdownGssClient:: stop was called on: %s", mGssClient);
            mGssClient.stop();
        }
        // Set even when stop was skipped, so the client always ends on the placeholder and
        // isActive reports false.
        mGssClient = NullClient.getInstance();
        mGssSessionReadyInfo = null;
        mGssSessionJoinResponse = null;
        Timber.d(">>>>>>> shutdownGssClient finished");
    }

    private void setParticipantType(final String participantType) {
        mParticipantType = participantType;
    }

    @ParticipantType
    String getParticipantType() {
        return mParticipantType;
    }


    /** A picture of the call's screen, taken by the renderer. */
    public abstract void onScreenCaptured(Bitmap bitmap);


    /* gssClientDelegate interface implementation */
    @Override
    public boolean gssSessionReady(String userId, String sessionId, String originId, GssSessionReadyInfo readyInfo, String channel) {
        // Each delegate callback here returns false and does nothing more, except gssHostChanged,
        // which returns true.
        return false;
    }

    @Override
    public boolean gssParticipantRejected(String userId, String sessionId, String originId, RejectedReason reason, String name, String text) {
        return false;
    }

    @Override
    public boolean onGssClientProtocolError(String message) {
        return false;
    }

    @Override
    public boolean onGssClientConnected() {
        return false;
    }

    @Override
    public boolean onGssClientConnecting() {
        return false;
    }

    @Override
    public boolean gssSessionAlertMessage(String userId, String sessionId, String originId, int seconds) {
        return false;
    }

    @Override
    public boolean gssClientStateChanged(String userId, String sessionId, String originId, GssStateCommand command, int revision) {
        return false;
    }

    @Override
    public boolean gssClientStateBatchChanged(String userId, String sessionId, String originId, ArrayList<GssStateCommand> commands, String channel, int revision) {
        return false;
    }

    @Override
    public boolean gssStateRefreshed(String userId, String sessionId, GssSessionState state, Integer revision) {
        return false;
    }

    @Override
    public boolean gssSessionVideoEnded(String userId, String sessionId, String originId) {
        return false;
    }

    @Override
    public boolean gssReceptionCancelled(String userId, String sessionId, String originId) {
        return false;
    }

    @Override
    public boolean gssHostChanged(String userId, String sessionId, String originId) {
        return true;
    }

    @Override
    public boolean gssStreamRequested(String userId, String sessionId, String originId, String streamId) {
        return false;
    }

    @Override
    public boolean gssStreamClosed(String userId, String sessionId, String originId, String streamId) {
        return false;
    }

    @Override
    public boolean gssStreamMessage(String userId, String sessionId, Integer streamId, Object[] tags, InputStream stream) {
        return false;
    }
}
