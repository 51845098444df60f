/*
 * A client for a remote session service. Each public call packs its arguments in order into a
 * named Request, sends it over the inherited main connection and adds a callback that turns the
 * raw response into a typed value, plus an errback. The class also runs per-stream relaying
 * connections, kept in two maps keyed by stream id. A config is stored by requestDirectStream or
 * by an incoming direct-stream request. joinDirectStream opens the connection lazily and fills in
 * the message token, and leave or close removes both entries. A timer pings every open relaying
 * connection every 30 seconds. Incoming events are passed to the delegate, which is used without a
 * null check.
 */
package com.renvevex.libballyhooj.gss;

import com.renvevex.libballyhooj.comm.Client;
import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.comm.Deserializer;
import com.renvevex.libballyhooj.comm.RclMiddleMan;
import com.renvevex.libballyhooj.comm.models.Request;
import com.renvevex.libballyhooj.comm.models.Response;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.gss.models.GssSessionReadyInfo;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.Organizer;
import com.renvevex.libballyhooj.gss.models.ReceptionUser;
import com.renvevex.libballyhooj.gss.models.RejectedReason;
import com.renvevex.libballyhooj.gss.models.RelayingStreamConfig;
import com.renvevex.libballyhooj.gss.models.state.GssSessionState;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

/**
 * Because the connection callbacks and remote handlers call mGssClientDelegate directly,
 * setGssClientDelegate must be called before the client connects or receives any request.
 */
public class GssClient extends Client implements GssClientInterface {
    /**
     * Method name for messages sent on a relaying stream; remoteDirectStreamMessage receives the
     * same three positional arguments that sendDirectStream packs.
     */
    public static final String DIRECT_STREAM_METHOD_NAME = "direct_stream_message";
    /**
     * Being false, both sendDirectStream and sendRelayingPing always add the "relay" and
     * "stream-id" headers.
     */
    public static final boolean DIRECT_STREAM_USE_MAIN_CONNECTION = false;

    /**
     * The same name labels outgoing pings in sendRelayingPing and is matched by RelayingCallBack
     * to answer incoming pings locally.
     */
    public static final String RELAYING_PING_METHOD_NAME = "conn_pong";
    public static final int RELAYING_PING_PRIORITY = 15;
    public static final int RELAYING_PING_TIMEOUT_IN_SECONDS = 10;
    /**
     * 30 * 1000 = 30000 ms, so the first ping round runs 30 seconds after construction and then
     * every 30 seconds.
     */
    public static final long RELAYING_PING_PERIOD_IN_MILLISECONDS = 30 * 1000;

    /**
     * Not guarded by any lock; it is read from the timer thread, from connection callbacks and
     * from the remote handlers.
     */
    private GssClientDelegate mGssClientDelegate;
    /**
     * Stream id to its open relaying connection. Every read and write synchronizes on this map
     * itself, because the ping timer reads it from its own thread.
     */
    private final Map<String, RclMiddleMan> relayingConnections;
    /**
     * Stream id to its stream config. It is locked separately from relayingConnections, so a
     * config can exist without a connection (after requestDirectStream, before any join or send),
     * and the reverse can happen for a short time.
     */
    private final Map<String, RelayingStreamConfig> relayingConfigs;
    /**
     * Created per client and cancelled only in stop; closeAllStreams leaves it running.
     */
    private final Timer relayingPingTimer;

    // Constructors ////////////////////////////////////////////////////////////
    public GssClient(ConnectionConfiguration configuration) {
        super(configuration);
        this.relayingConnections = new HashMap<>();
        this.relayingConfigs = new HashMap<>();
        // java.util.Timer runs its tasks on one background thread that is not a daemon, so it
        // keeps running until stop cancels it.
        this.relayingPingTimer = new Timer();
        this.relayingPingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread, which is why sendRelayingPings copies both maps under
                // their locks before it iterates.
                sendRelayingPings();
            }
        }, RELAYING_PING_PERIOD_IN_MILLISECONDS, RELAYING_PING_PERIOD_IN_MILLISECONDS);
    }

    // Protocol Methods ////////////////////////////////////////////////////////
    @Override
    public void setGssClientDelegate(GssClientDelegate gssClientDelegate) {
        mGssClientDelegate = gssClientDelegate;
    }

    /**
     * Tears down every relaying stream, then cancels the ping timer, then calls super.stop last so
     * the base connection goes down after the streams. A cancelled Timer cannot take new tasks, so
     * a client stopped here cannot restart its pings.
     */
    @Override
    public void stop() {
        synchronized (relayingConnections) {
            // Closing and clearing under the same lock means no concurrent getRelayingConnection
            // can add or hand out a connection halfway through the teardown.
            for (final RclMiddleMan relayingConnection : relayingConnections.values()) {
                closeRcl(relayingConnection);
            }
            relayingConnections.clear();
        }

        synchronized (relayingConfigs) {
            relayingConfigs.clear();
        }

        relayingPingTimer.cancel();
        super.stop();
    }

    /**
     * Same teardown as stop but keeps the ping timer and the main connection, so the client stays
     * usable for new streams.
     */
    @Override
    public void closeAllStreams() {
        synchronized (relayingConnections) {
            for (final RclMiddleMan relayingConnection : relayingConnections.values()) {
                closeRcl(relayingConnection);
            }
            relayingConnections.clear();
        }

        synchronized (relayingConfigs) {
            relayingConfigs.clear();
        }
    }

    /**
     * Sends sessionId, token and password in that order. The callback casts the response payload
     * to a HashMap before deserializing it, so any other payload type makes the callback throw
     * ClassCastException.
     */
    @Override
    public Deferred authenticate(String sessionId, String token, String password) {
        Deferred deferred = doRemoteMethod(new Request("authenticate", new Object[]{sessionId, token, password}), 100);
        deferred.addBlocks(
                (Callback<Response>)
                        response -> Deserializer.deserializeGssAccessInfo((HashMap<String,Object>) response.getResponse()),
                getDefaultErrback("Error authenticating")
        );
        return deferred;
    }

    /**
     * The element order of the Object[] is the positional order the server receives; capabilities
     * and metadata go as given, and null entries are sent as null.
     */
    @Override
    public Deferred join(String gssId, String token, Integer[] capabilities, String audioToken, Map<String, Object> metadata, String pinCode) {
        Deferred deferred = doRemoteMethod(new Request("join", new Object[]{gssId, token, capabilities, audioToken, metadata, pinCode}), 100);
        deferred.addBlocks(
                (Callback<Response>)
                        response -> Deserializer.deserializeGssSessionJoinResponse((HashMap<String, Object>) response.getResponse()),
                getDefaultErrback("Error joining GssSession")
        );
        return deferred;
    }

    /**
     * Passes 10 as the second doRemoteMethod argument, the value used for simple calls, where join
     * and authenticate pass 100.
     */
    @Override
    public Deferred leave(String gssId) {
        Deferred deferred = doRemoteMethod(new Request("leave", new Object[]{gssId}), 10);
        deferred.addBlocks(
                (Callback<Response>)
                        response -> {
                            Timber.d("Successfully left GssSession");
                            return response.getResponse();
                        },
                getDefaultErrback("Error leaving GssSession")
        );
        return deferred;
    }

    @Override
    public Deferred info(String s) {
        Deferred deferred = doRemoteMethod(new Request("info", new Object[]{s}), 10);
        deferred.addBlocks(
                (Callback<Response>)
                        response -> Deserializer.deserializeGssInfo((HashMap<String, Object>) response.getResponse()),
                getDefaultErrback("Error getting GSS info")
        );
        return deferred;
    }

    /**
     * Sends the operation as getStateOperation().getStateOperation(), while updateBatchState sends
     * each operation through toString().
     */
    @Override
    public Deferred updateState(String gssId, GssStateCommand stateCmd) {
        Deferred deferred = doRemoteMethod(
                new Request(
                        "update_state",
                        new Object[]{
                            gssId,
                            stateCmd.getPath(),
                            stateCmd.getStateOperation().getStateOperation(),
                            stateCmd.getParameters()
                        }
                ),
                10
        );
        deferred.addBlocks(
                (Callback<Response<?>>) Response::getResponse,
                getDefaultErrback("Error updating state")
        );
        return deferred;
    }

    @Override
    public Deferred updateBatchState(String gssId, List<GssStateCommand> commands) {
        // Each command becomes a three-element array [path, operation string, parameters]. The
        // list is then turned into an Object[], so the request carries an array of arrays; an
        // empty list sends an empty array.
        List<Object[]> transformed = StreamSupport.stream(commands).map(
                cmd -> new Object[]{cmd.getPath(), cmd.getStateOperation().toString(), cmd.getParameters()}
        ).collect(Collectors.toList());
        Deferred deferred = doRemoteMethod(
                new Request("update_batch_state", new Object[]{gssId, transformed.toArray()}),
                100
        );
        deferred.addBlocks(
                (Callback<Response<?>>) Response::getResponse,
                getDefaultErrback("Error updating batch state")
        );
        return deferred;
    }

    @Override
    public Deferred getState(String s) {
        // Returns the raw response with no deserialization; callers get the server's own
        // structure.
        Deferred deferred = doRemoteMethod(new Request("get_state", new Object[]{s}), 10);
        deferred.addBlocks(
                (Callback<Response<?>>) Response::getResponse,
                getDefaultErrback("Error getting state")
        );
        return deferred;
    }

    @Override
    public Deferred sendVideoStreamId(String gssId, String videoStreamId) {
        Deferred deferred = doRemoteMethod(new Request("set_video_stream_id", new Object[]{gssId, videoStreamId}), 10);
        deferred.addBlocks(
                (Callback<Response>)
                        response -> {
                            Timber.d("Successfully set video stream id");
                            return response.getResponse();
                        },
                getDefaultErrback("Failed to set video stream id")
        );
        return deferred;
    }

    /**
     * Like castCommand and sendChat, the success value is always null; only success or failure is
     * passed on.
     */
    @Override
    public Deferred sendCommand(String gssId, String name, Object[] args) {
        Deferred deferred = doRemoteMethod(new Request("send_command", new Object[]{gssId, name, args}), 10);
        deferred.addBlocks(
                (Callback<Response>) response -> null,
                getDefaultErrback("Error sending command")
        );
        return deferred;
    }

    @Override
    public Deferred castCommand(String gssId, String name, Object[] args) {
        Deferred deferred = doRemoteMethod(new Request("cast_command", new Object[]{gssId, name, args}), 10);
        deferred.addBlocks(
                (Callback<Response>) response -> null,
                getDefaultErrback("Error casting command")
        );
        return deferred;
    }

    private Deferred sendChat(String gssId, String msg) {
        Deferred deferred = doRemoteMethod(new Request("send_chat", new Object[]{gssId, msg}), 10);
        deferred.addBlocks(
                (Callback<Response>) response -> null,
                getDefaultErrback("Error sending chat")
        );
        return deferred;
    }

    /**
     * On success the callback reads "stream_id" and "stream_token" from the response map and
     * stores a RelayingStreamConfig under that stream id. It replaces any earlier config with the
     * same id, opens no connection, and resolves to the stream id.
     */
    @Override
    public Deferred requestDirectStream(String gssId, String connectionId) {
        Deferred deferred = doRemoteMethod(new Request("request_direct_stream", new Object[]{gssId, connectionId}), 10);
        deferred.addBlocks(
                (Callback<Response>)
                        response -> {
                            HashMap result = (HashMap) response.getResponse();
                            String streamId = (String) result.get("stream_id");
                            String streamToken = (String) result.get("stream_token");
                            // The stream token becomes the config's connToken, which
                            // joinDirectStream and leaveDirectStream later send back; msgToken is
                            // set only once joinDirectStream succeeds.
                            RelayingStreamConfig config = new RelayingStreamConfig(streamId, streamToken, connectionId);
                            synchronized (relayingConfigs) {
                                relayingConfigs.put(streamId, config);
                            }

                            return streamId;
                        },
                getDefaultErrback("Error requesting direct stream")
        );
        return deferred;
    }

    @Override
    public Deferred joinDirectStream(String gssId, String streamId) {
        // The connection is created before the config is checked, so a missing config must close
        // it again. Otherwise the connection would stay in the map and be pinged every 30 seconds.
        final RclMiddleMan relayingConnection = getRelayingConnection(streamId, true);
        if (relayingConnection == null) {
            return raiseError(new Exception("No relaying connection"));
        }

        final RelayingStreamConfig config;
        synchronized (relayingConfigs) {
            config = relayingConfigs.get(streamId);
        }
        if (config == null) {
            closeRelayingConnection(streamId);
            return raiseError(new Exception("No relaying config"));
        }

        // The join request goes over the stream's own relaying connection, not the main one, and
        // carries the stream id and connToken from the config.
        Deferred deferred = mRemoteCommand.build(relayingConnection, new Request("join_direct_stream", new Object[]{gssId, config.streamId, config.connToken}), 100);
        deferred.addBlocks(
                (Callback<Response<String>>)
                        response -> {
                            // The returned string becomes msgToken, the "relay" header value for
                            // every later direct-stream message, ping and ping reply on this
                            // stream.
                            config.msgToken = response.getResponse();
                            return config.streamId;
                        },
                (Errback) e -> {
                    // A failed join removes both the connection and the config, so a retry must
                    // start again with requestDirectStream or a new incoming stream request. The
                    // error is returned so it still reaches the caller.
                    closeRelayingStream(streamId);
                    return e;
                }
        );

        return deferred;
    }

    /**
     * Sent over the main connection rather than the relaying one. Both the success and failure
     * paths remove the local connection and config, so the stream is gone locally whatever the
     * server replies.
     */
    @Override
    public Deferred leaveDirectStream(String gssId, String streamId) {
        final RelayingStreamConfig config;
        synchronized (relayingConfigs) {
            config = relayingConfigs.get(streamId);
        }
        if (config == null) {
            return raiseError(new Exception("No relaying config"));
        }

        Deferred deferred = doRemoteMethod(new Request("leave_direct_stream", new Object[]{gssId, config.streamId, config.connToken}), 10);
        deferred.addBlocks(
                (Callback<Response>)
                        response -> {
                            closeRelayingStream(streamId);
                            return response.getResponse();
                        },
                (Errback) e -> {
                    closeRelayingStream(streamId);
                    return e;
                }
        );
        return deferred;
    }

    /**
     * Closes and removes the connection first, then drops the config. Each step takes its own
     * lock, so a ping round in between can see a config with no connection.
     */
    private void closeRelayingStream(String streamId) {
        closeRelayingConnection(streamId);

        synchronized (relayingConfigs) {
            relayingConfigs.remove(streamId);
        }
    }

    @Override
    public Deferred sendDirectStream(String streamId, String messageType, Object[] params, InputStream payload, Integer timeout) {
        // Lazily opens the relaying connection if join did not already. As in joinDirectStream, a
        // missing config closes the new connection and fails the Deferred.
        final RclMiddleMan relayingConnection = getRelayingConnection(streamId, true);
        if (relayingConnection == null) {
            return raiseError(new Exception("No connection for relaying"));
        }

        final RelayingStreamConfig config;
        synchronized (relayingConfigs) {
            config = relayingConfigs.get(streamId);
        }
        if (config == null) {
            closeRelayingConnection(streamId);
            return raiseError(new Exception("No relaying config"));
        }

        // Arguments are (messageType, 1, params), which arrive as (messageType, level, params) in
        // remoteDirectStreamMessage on the other side; the single payload stream travels as the
        // request's payload.
        Request request = new Request(
                DIRECT_STREAM_METHOD_NAME,
                new Object[]{
                        messageType,
                        1,
                        params
                },
                new InputStream[]{payload}
        );

        if (!DIRECT_STREAM_USE_MAIN_CONNECTION) {
            request.addHeader("relay", config.msgToken);
            request.addHeader("stream-id", config.streamId);
        }

        // The caller's timeout goes straight to mRemoteCommand.build, and no callback is added, so
        // the caller sees the raw response.
        return mRemoteCommand.build(relayingConnection, request, timeout);
    }

    /**
     * The resource bytes travel as the request's only payload stream, and the name and type travel
     * as arguments.
     */
    @Override
    public Deferred uploadResource(String gssId, String resourceName, String resourceType, InputStream resourceStream) {
        Deferred deferred = doRemoteMethod(
                new Request(
                        "upload_resource",
                        new Object[]{
                                gssId,
                                resourceName,
                                resourceType
                        },
                        new InputStream[]{
                                resourceStream
                        }
                ),
                100
        );
        deferred.addBlocks(
                (Callback<Response<?>>) Response::getResponse,
                getDefaultErrback("Error uploading resource")
        );
        return deferred;
    }

    @Override
    public Deferred getResources(String gssId) {
        Deferred deferred = doRemoteMethod(new Request("get_resources", new Object[]{gssId}), 10);
        deferred.addBlocks(
                (Callback<Response<Object[]>>) response -> {
                    Object[] rawResources = (Object[]) response.getResponse();
                    List<Object> resources = new ArrayList<>(rawResources.length);
                    for (Object rawResource : rawResources) {
                        resources.add(Deserializer.deserializeResource((Map<String, Object>) rawResource));
                    }
                    return resources;
                },
                getDefaultErrback("Error listing resources")
        );
        return deferred;
    }

    @Override
    public Deferred getResource(String s, String resourceName) {
        Deferred deferred = doRemoteMethod(new Request("get_resource", new Object[]{s, resourceName}), 100);
        deferred.addBlocks(
                (Callback<Response>) response -> {
                    // The resource content comes back as the first payload, not in the response
                    // value; with no payloads the result is null.
                    if (!response.hasPayloads()) {
                        return null;
                    }
                    return response.getPayloads()[0];
                },
                getDefaultErrback("Error getting resource")
        );
        return deferred;
    }

    @Override
    public Deferred checkPendingCall(String s) {
        // Uses the one-argument doRemoteMethod, as do the reception, document, telestration,
        // recording and session-id calls below.
        Deferred deferred = doRemoteMethod(new Request("check_pending_call", new Object[]{s}));
        deferred.addBlocks(
                new Callback<Response<Boolean>>() {
                    @Override
                    public Boolean cb(Response<Boolean> response) throws Exception {
                        return response.getResponse();
                    }
                },
                getDefaultErrback("Error checking pending call")
        );
        return deferred;
    }

    @Override
    public Deferred receptionJoin(String s, String tokenString, String name) {
        Deferred deferred = doRemoteMethod(new Request("reception_join", new Object[]{s, tokenString, name}));
        deferred.addBlocks(
                new Callback<Response<Boolean>>() {
                    @Override
                    public Boolean cb(Response<Boolean> response) throws Exception {
                        return response.getResponse();
                    }
                },
                getDefaultErrback("Error requesting reception")
        );
        return deferred;
    }

    @Override
    public Deferred receptionAccept(String s, String tokenString) {
        Deferred deferred = doRemoteMethod(new Request("reception_accept", new Object[]{s, tokenString}));
        deferred.addBlocks(
                new Callback<Response<Boolean>>() {
                    @Override
                    public Boolean cb(Response<Boolean> response) throws Exception {
                        return response.getResponse();
                    }
                },
                getDefaultErrback("Error accepting reception")
        );
        return deferred;
    }

    @Override
    public Deferred receptionReject(String s, String tokenString) {
        Deferred deferred = doRemoteMethod(new Request("reception_reject", new Object[]{s, tokenString}));
        deferred.addBlocks(
                new Callback<Response<Boolean>>() {
                    @Override
                    public Boolean cb(Response<Boolean> response) throws Exception {
                        return response.getResponse();
                    }
                },
                getDefaultErrback("Error rejecting reception")
        );
        return deferred;
    }

    @Override
    public Deferred receptionList(String s) {
        Deferred deferred = doRemoteMethod(new Request("reception_list", new Object[]{s}));
        deferred.addBlocks(
                new Callback<Response<Object[]>>() {
                    // Builds a ReceptionUser array of the same length as the raw array,
                    // deserializing each map element at the same index.
                    @Override
                    public ReceptionUser[] cb(Response<Object[]> response) throws Exception {
                        Object[] responseRaw = (Object[]) response.getResponse();
                        ReceptionUser[] userArray = new ReceptionUser[responseRaw.length];
                        for (int i = 0; i < responseRaw.length; i++) {
                            userArray[i] = Deserializer.deserializeReceptionUser(
                                    (Map)responseRaw[i]
                            );
                        }
                        return userArray;                    }
                },
                getDefaultErrback("Error getting reception list")
        );
        return deferred;
    }

    @Override
    public Deferred documentEnter(String s, Integer integer) {
        Deferred deferred = doRemoteMethod(new Request("document_enter", new Object[]{s, integer}));
        deferred.addBlocks(
                new Callback<Response<String>>() {
                    @Override
                    public String cb(Response response) throws Exception {
                        return (String)response.getResponse();
                    }
                },
                getDefaultErrback("Error entering doc share mode")
        );
        return deferred;
    }

    @Override
    public Deferred documentUploadPage(String s, String tokenString, Integer integer, InputStream inputStream) {
        Deferred deferred = doRemoteMethod(new Request("document_upload_page", new Object[]{s, tokenString, integer}, new InputStream[] { inputStream }));
        deferred.addBlocks(
                new Callback<Response<String>>() {
                    @Override
                    public String cb(Response response) throws Exception {
                        return (String)response.getResponse();
                    }
                },
                getDefaultErrback("Error uploading document page")
        );
        return deferred;
    }

    @Override
    public Deferred documentSetMarkupMode(String s, String tokenString, Integer integer) {
        Deferred deferred = doRemoteMethod(new Request("document_set_markup_mode", new Object[]{s, tokenString, integer}));
        deferred.addBlocks(
                new Callback<Response<Boolean>>() {
                    @Override
                    public Boolean cb(Response response) throws Exception {
                        return (Boolean)response.getResponse();
                    }
                },
                getDefaultErrback("Error entering markup mode")
        );
        return deferred;
    }

    @Override
    public Deferred documentSetNavigationMode(String s, String tokenString) {
        Deferred deferred = doRemoteMethod(new Request("document_set_navigation_mode", new Object[]{s, tokenString}));
        deferred.addBlocks(
                new Callback<Response<Boolean>>() {
                    @Override
                    public Boolean cb(Response response) throws Exception {
                        return (Boolean)response.getResponse();
                    }
                },
                getDefaultErrback("Error entering navigation mode")
        );
        return deferred;
    }

    @Override
    public Deferred documentPageReady(String s, String tokenString, Integer integer) {
        Deferred deferred = doRemoteMethod(new Request("document_page_ready", new Object[]{s, tokenString, integer}));
        deferred.addBlocks(
                new Callback<Response<Boolean>>() {
                    @Override
                    public Boolean cb(Response response) throws Exception {
                        return (Boolean)response.getResponse();
                    }
                },
                getDefaultErrback("Error setting page ready")
        );
        return deferred;
    }

    @Override
    public Deferred documentExit(String s, String tokenString) {
        Deferred deferred = doRemoteMethod(new Request("document_exit", new Object[]{s, tokenString}));
        deferred.addBlocks(
                new Callback<Response<Boolean>>() {
                    @Override
                    public Boolean cb(Response response) throws Exception {
                        return (Boolean)response.getResponse();
                    }
                },
                getDefaultErrback("Error exiting document")
        );
        return deferred;
    }

    @Override
    public Deferred telestrationUndo(String s) {
        Deferred deferred = doRemoteMethod(new Request("telestration_undo", new Object[]{s}));
        deferred.addBlocks(
                new Callback<Response<Boolean>>() {
                    @Override
                    public Object cb(Response<Boolean> response) throws Exception {
                        return response.getResponse();
                    }
                },
                getDefaultErrback("Error undoing telestration")
        );
        return deferred;
    }

    @Override
    public Deferred telestrationClearAll(String s) {
        Deferred deferred = doRemoteMethod(new Request("telestration_clear_all", new Object[]{s}));
        deferred.addBlocks(
                new Callback<Response<Boolean>>() {
                    @Override
                    public Object cb(Response<Boolean> response) throws Exception {
                        return response.getResponse();
                    }
                },
                getDefaultErrback("Error clearing all telestrations")
        );
        return deferred;
    }


    @Override
    public Deferred getRecordingSettings(String s) {
        Deferred deferred = doRemoteMethod(new Request("get_recording_settings", new Object[]{s}));
        deferred.addBlocks(
                new Callback<Response>() {
                    @Override
                    public Object cb(Response response) throws Exception {
                        // A null organizer is reported by throwing, so the callback never passes
                        // null on as a success value.
                        Organizer organizer =
                                Deserializer.deserializeOrganizer((Map<String, Object>)response.getResponse());
                        if (organizer == null) {
                            throw new NullPointerException("Organizer is null");
                        }
                        return organizer;
                    }
                },
                getDefaultErrback("Error getting recording settings")
        );
        return deferred;
    }

    @Override
    public Deferred setRecordingSettings(String s, Boolean recorderWantsToJoin) {
        Deferred deferred = doRemoteMethod(new Request("set_recording_settings", new Object[]{s, recorderWantsToJoin}));
        deferred.addBlocks(
                new Callback<Response>() {
                    @Override
                    public Object cb(Response response) throws Exception {
                        // Shares the deserialization and null check with getRecordingSettings; the
                        // server replies with the updated organizer.
                        Organizer organizer =
                                Deserializer.deserializeOrganizer((Map<String, Object>)response.getResponse());
                        if (organizer == null) {
                            throw new NullPointerException("Organizer is null");
                        }
                        return organizer;
                    }
                },
                getDefaultErrback("Error setting recording settings")
        );
        return deferred;
    }

    @Override
    public Deferred getSessionHostId(String s) {
        Deferred deferred = doRemoteMethod(new Request("get_session_host_id", new Object[]{s}));
        deferred.addBlocks(
                new Callback<Response>() {
                    @Override
                    public Object cb(Response response) throws Exception {
                        return (String)response.getResponse();
                    }
                },
                getDefaultErrback("Error in get_session_host_id")
        );
        return deferred;
    }

    @Override
    public Deferred getSessionOrganizerId(String s) {
        Deferred deferred = doRemoteMethod(new Request("get_session_organizer_id", new Object[]{s}));
        deferred.addBlocks(
                new Callback<Response<String>>() {
                    @Override
                    public String cb(Response<String> response) throws Exception {
                        return (String)response.getResponse();
                    }
                },
                getDefaultErrback("Error getting organizer id")
        );
        return deferred;
    }

    /**
     * Like the other remote handlers below, it takes the incoming Request first and then the
     * call's positional arguments, and returns the delegate's result as the reply.
     */
    private boolean remoteSessionAlertMessage(Request request, String gssId, String message, String key, Integer index) {
        Timber.d("session alert message received");
        return mGssClientDelegate.gssSessionAlertMessage(gssId, message, key, index);
    }

    private boolean remoteStateChanged(Request request, String gssId, String senderId, String path, String key, String command, Object value, String type, Integer version) {
        Timber.d("State has changed");
        // A single state change is always deserialized as persistent (true), while the batch
        // handler reads the flag from each command.
        GssStateCommand stateCommand = Deserializer.deserializeGssStateCommand(key, command, value, true);
        return mGssClientDelegate.gssClientStateChanged(gssId, senderId, path, stateCommand, version);
    }

    private boolean remoteStateBatchChanged(Request request, String gssId, String senderId, String path, Object[] commands, String type, Integer version) {
        Timber.d("State had a batch change");

        ArrayList<GssStateCommand> stateCommands = new ArrayList<>();
        for (Object rawStateCommand: commands) {
            // Each batch element must be an array of at least four entries, [key, command, value,
            // isPersistent]; a shorter one throws ArrayIndexOutOfBoundsException, and wrong types
            // throw ClassCastException.
            Object stateCommand[] = (Object[]) rawStateCommand;
            String key = (String) stateCommand[0];
            String command = (String) stateCommand[1];
            Object value = stateCommand[2];
            Boolean isPersistent = (Boolean) stateCommand[3];
            stateCommands.add(Deserializer.deserializeGssStateCommand(key, command, value, isPersistent));
        }

        return mGssClientDelegate.gssClientStateBatchChanged(gssId, senderId, path, stateCommands, type, version);
    }

    /**
     * The delegate's return value is passed back unchanged, so the remote caller receives whatever
     * object the delegate builds.
     */
    private Object remoteSessionCommand(Request request, String gssId, String senderId, String command, String type, HashMap<String, Object> params) {
        Timber.d("Incoming session command");
        return mGssClientDelegate.gssClientSessionCommand(gssId, senderId, command, type, params);
    }

    @SuppressWarnings("UnusedDeclaration")
    private boolean remoteConnPong(Request request) {
        Timber.d("remoteConnPong");
        return true;
    }

    private boolean remoteSessionChat(Request request, String gssId, String key, String sender, String message) {
        Timber.d("Received session chat");
        return mGssClientDelegate.gssClientSessionChat(gssId, key, sender, message);
    }

    private boolean remoteStateRefreshed(Request request, String gssId, String path, HashMap<String, Object> stateCollection, Integer version) {
        Timber.d("We have been requested to refresh session state");
        GssSessionState gssSessionState = Deserializer.deserializeGssSessionState(stateCollection);
        return mGssClientDelegate.gssStateRefreshed(gssId, path, gssSessionState, version);
    }

    private boolean remoteReceptionRequested(Request request, String gssId, String tokenString, Map<String, Object> rawUser) {
        ReceptionUser user = Deserializer.deserializeReceptionUser(rawUser);
        return mGssClientDelegate.gssReceptionRequested(gssId, tokenString, user);
    }

    private boolean remoteReceptionCancelled(Request request, String gssId, String tokenString, String sessionId) {
        return mGssClientDelegate.gssReceptionCancelled(gssId, tokenString, sessionId);
    }

    /**
     * iceConfig goes to the delegate as a separate argument, while its version goes inside
     * GssSessionReadyInfo with the auth, collab token and deserialized state.
     */
    private boolean remoteSessionReady(Request request, String gssId, String hostId, String sessionId, String auth, String collabToken, Integer collabTokenVersion, Map<String, Object> rawState, String iceConfig, Integer iceConfigVersion) {
        GssSessionState gssSessionState = Deserializer.deserializeGssSessionState(rawState);
        GssSessionReadyInfo info = new GssSessionReadyInfo(auth, collabToken, collabTokenVersion, gssSessionState, iceConfigVersion);
        return mGssClientDelegate.gssSessionReady(gssId, hostId, sessionId, info, iceConfig);
    }

    private boolean remoteSessionVideoEnded(Request request, String gssId, String hostId, String sessionId) {
        return mGssClientDelegate.gssSessionVideoEnded(gssId, hostId, sessionId);
    }

    private boolean remoteParticipantRejected(Request request, String gssId, String token, String type, Integer reason, String description, String details) {
        // The numeric reason is mapped through RejectedReason.fromId before reaching the delegate.
        RejectedReason rejectedReason = RejectedReason.fromId(reason);
        return mGssClientDelegate.gssParticipantRejected(gssId, token, type, rejectedReason, description, details);
    }

    /**
     * The receiving side of a direct stream. The stokenString argument is used as the connection
     * id, and a config is stored the same way requestDirectStream stores one on the requesting
     * side; no connection opens until joinDirectStream.
     */
    private boolean remoteDirectStreamRequest(Request request, String gssId, String userId, String stokenString, String streamId, String connToken) {
        String connectionId = stokenString;
        RelayingStreamConfig config = new RelayingStreamConfig(streamId, connToken, connectionId);
        synchronized (relayingConfigs) {
            relayingConfigs.put(streamId, config);
        }
        return mGssClientDelegate.gssStreamRequested(gssId, userId, connectionId, streamId);
    }

    private boolean remoteDirectStreamClosed(Request request, String gssId, String userId, String connectionId, String streamId) {
        // Local connection and config are removed before the delegate hears of the close, so the
        // delegate cannot send on the stream any more.
        closeRelayingStream(streamId);
        return mGssClientDelegate.gssStreamClosed(gssId, userId, connectionId, streamId);
    }

    @SuppressWarnings("unused")
    private Object remoteDirectStreamMessage(Request request, String messageType, Integer level, Object[] params) {
        String streamId = (String) request.getHeader("stream-id");

        boolean response = false;
        if (request.hasPayloads()) {
            response = mGssClientDelegate.gssStreamMessage(streamId, messageType, level, params, request.getPayloads()[0]);
        }

        final RelayingStreamConfig config;
        synchronized (relayingConfigs) {
            config = relayingConfigs.get(streamId);
        }
        // Without a config the bare boolean is returned. With a config the result is wrapped so
        // the reply carries the stream's msgToken; for example, a message with no payload on a
        // known stream is answered Response(false) with a "relay" header.
        if (config == null) {
            return response;
        }

        Response<Boolean> okFail = new Response<>(response);
        okFail.addHeader("relay", config.msgToken);
        return okFail;
    }

    private boolean remoteGssHostChanged(Request request, String gssId, String path, String hostId) {
        return mGssClientDelegate.gssHostChanged(gssId, path, hostId);
    }

    /**
     * Accepts the change and replies true without notifying the delegate.
     */
    private boolean remoteGssOrganizerChanged(Request request, String gssId, String path, String organizerId) {
        return true;
    }

    // Super Overrides /////////////////////////////////////////////////////////
    @Override
    public void onConnectingToServer() {
        // The base class handles the event first, then the delegate; the same order is used for
        // connected and protocol-error events.
        super.onConnectingToServer();
        mGssClientDelegate.onGssClientConnecting();
    }

    @Override
    public void onConnectedToServer() {
        super.onConnectedToServer();
        mGssClientDelegate.onGssClientConnected();
    }

    @Override
    public void onProtocolError(String errorMsg) {
        super.onProtocolError(errorMsg);
        mGssClientDelegate.onGssClientProtocolError(errorMsg);
    }

    // Private /////////////////////////////////////////////////////////////////
    private RclMiddleMan getRelayingConnection(String streamId, boolean create) {
        // Lookup and creation share one lock, so two threads asking for the same stream get the
        // same instance. Each new connection gets its own RelayingCallBack bound to this stream id
        // and the client's shared connectionConfiguration. With create false the result is null
        // when no connection exists.
        synchronized (relayingConnections) {
            RclMiddleMan result = relayingConnections.get(streamId);
            if (result == null && create) {
                result = new RclMiddleMan(
                        new RelayingCallBack(this, streamId),
                        connectionConfiguration);
                relayingConnections.put(streamId, result);
            }
            return result;
        }
    }

    /**
     * Closing and removing happen under the map's lock, so getRelayingConnection cannot return the
     * instance being closed.
     */
    private void closeRelayingConnection(String streamId) {
        synchronized (relayingConnections) {
            closeRcl(relayingConnections.get(streamId));
            relayingConnections.remove(streamId);
        }
    }

    @SuppressWarnings("unchecked")
    private void sendRelayingPings() {
        // Copies are taken so that sending does not hold the locks and the maps can change during
        // the loop. Because the two copies are taken separately, a stream can have a connection
        // but no config in them, and sendRelayingPing then fails that ping.
        Map<String, RclMiddleMan> relayingConnectionsCopy;
        synchronized (relayingConnections) {
            relayingConnectionsCopy = new HashMap<>(relayingConnections);
        }

        Map<String, RelayingStreamConfig> relayingConfigsCopy;
        synchronized (relayingConfigs) {
            relayingConfigsCopy = new HashMap<>(relayingConfigs);
        }

        for (final String streamId : relayingConnectionsCopy.keySet()) {
            final RclMiddleMan relayingConnection = relayingConnectionsCopy.get(streamId);
            final RelayingStreamConfig config = relayingConfigsCopy.get(streamId);

            Timber.d("Sending a relaying ping: %s", streamId);

            // Pings are sent with priority 15 and a 10-second timeout; each stream's result is
            // handled on its own, so one failure does not stop the others.
            sendRelayingPing(
                    relayingConnection,
                    config,
                    RELAYING_PING_PRIORITY,
                    RELAYING_PING_TIMEOUT_IN_SECONDS
            ).addBlocks(
                    (Callback) response -> {
                        Timber.d("The relaying ping completed: %s", streamId);
                        return response;
                    },
                    (Errback) e -> {
                        Timber.w(e, "The relaying ping failed: %s", streamId);
                        return true;
                    }
            );
        }
    }

    /**
     * One instance per relaying connection. It answers pings for its stream locally and passes
     * every other request to the owning client.
     */
    private static class RelayingCallBack implements RclMiddleMan.RequestCallback {
        private final GssClient gssClient;
        private final String streamId;
        /**
         * True until the first onConnectedToServer, so canConnect reports true only before the
         * connection has been established once.
         */
        private boolean allowConnect;

        public RelayingCallBack(GssClient gssClient, String streamId) {
            super();
            this.gssClient = gssClient;
            this.streamId = streamId;
            allowConnect = true;
        }

        @Override
        public void processRequest(Request request, BlockingQueue<Object> responseQueue) {
            // Some Methods are the same across the Main and Relaying connection. Some aren't.
            if (request.getMethod() != null && request.getMethod().equals(RELAYING_PING_METHOD_NAME)) {
                Timber.d("Received a relaying ping: %s", streamId);
                try {
                    // A relaying ping is received. Reply with "true" and the corresponding token.

                    final RelayingStreamConfig config;
                    synchronized (gssClient.relayingConfigs) {
                        config = gssClient.relayingConfigs.get(streamId);
                    }
                    // A ping for a stream whose config is already gone is answered with a plain
                    // false instead of a Response.
                    if (config == null) {
                        responseQueue.put(false);
                        return;
                    }

                    // The reply carries the stream's msgToken as the "relay" header, the same
                    // header the ping sender attaches.
                    Response response = new Response(true);
                    response.addHeader("relay", config.msgToken);
                    responseQueue.put(response);
                } catch (Exception e) {
                    Timber.d("Cannot send the response for a relaying ping: %s", streamId);
                    try {
                        // If building or queueing the reply throws, the exception itself is
                        // offered as the reply; if that put also fails, the failure is only
                        // logged.
                        responseQueue.put(e);
                    } catch (Exception sendExcept) {
                        Timber.w(e);
                    }
                }
                return;
            }

            // Apart from pings, requests on a relaying connection are handled by the client's
            // inherited processRequest, the same path as the main connection.
            gssClient.processRequest(request, responseQueue);
        }

        @Override
        public void onConnectingToServer() {
            Timber.d("Connecting Relaying RCL");
        }

        @Override
        public void onConnectedToServer() {
            Timber.d("Relaying RCL Connected ");
            allowConnect = false;
        }

        @Override
        public void onProtocolError(String errorMsg) {
            Timber.e("Relaying Protocol Error: %s", errorMsg);
        }

        @Override
        public boolean canConnect() {
            return allowConnect;
        }
    }

    /**
     * Missing connection or config gives an already failed Deferred instead of throwing. The ping
     * has no arguments and no payloads, so its headers and priority carry all of its meaning.
     */
    private Deferred sendRelayingPing(
            RclMiddleMan relayingConnection,
            RelayingStreamConfig config,
            int priority,
            int timeoutInSeconds
    ) {
        if (relayingConnection == null) {
            return raiseError(new Exception("No connection for relaying"));
        }

        if (config == null) {
            return raiseError(new Exception("No relaying config"));
        }

        Request request = new Request(
                RELAYING_PING_METHOD_NAME,
                new Object[]{},
                new InputStream[]{}
        );

        if (!DIRECT_STREAM_USE_MAIN_CONNECTION) {
            request.addHeader("relay", config.msgToken);
            request.addHeader("stream-id", config.streamId);
        }

        // Priority is set on the request before it is built; callers pass RELAYING_PING_PRIORITY,
        // 15.
        request.setPriority(priority);

        return mRemoteCommand.build(relayingConnection, request, timeoutInSeconds);
    }

}
