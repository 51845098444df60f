/*
 * Outgoing side of a GSS session client. It authenticates, joins and leaves sessions, reads and
 * updates shared state, and sends or casts commands. It also manages direct streams, resources,
 * reception, document sharing, telestration, recording and host or organizer queries. Remote calls
 * hand back a Deferred that settles later. Pushed events go instead to the delegate registered
 * here.
 */
package com.renvevex.libballyhooj.gss;

import com.renvevex.libballyhooj.deferred.BasicBlock;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * The calls a GSS session client makes. Every call returns a Deferred; after authenticate the
 * first argument is the participant token.
 */
public interface GssClientInterface {

    void setGssClientDelegate(GssClientDelegate delegate);

    /**
     * stop and closeAllStreams act locally and return nothing, unlike the Deferred-returning calls
     * below.
     */
    void stop();

    void closeAllStreams();

    /**
     * Needs both a session token and a user token, plus the device id.
     */
    Deferred authenticate(String gssToken, String userToken, String deviceId);

    /**
     * Capabilities, audio token, metadata and pin code are passed through with the gssId and
     * participant token.
     */
    Deferred join(String gssId, String token, Integer[] capabilities, String audioToken, Map<String, Object> metadata, String pinCode);

    Deferred leave(String gssId);

    Deferred info(String gssId);

    /**
     * updateState sends one command. updateBatchState sends a whole list in one call, which the
     * server reports back through gssClientStateBatchChanged.
     */
    Deferred updateState(String gssId, GssStateCommand command);

    Deferred updateBatchState(String gssId, List<GssStateCommand> commands);

    Deferred getState(String gssId);

    Deferred sendVideoStreamId(String gssId, String videoStreamId);

    /**
     * sendCommand and castCommand take the same name and argument array.
     */
    Deferred sendCommand(String gssId, String name, Object[] args);

    Deferred castCommand(String gssId, String name, Object[] args);

    Deferred requestDirectStream(String gssId, String connectionId);

    Deferred joinDirectStream(String gssId, String streamId);

    Deferred leaveDirectStream(String gssId, String streamId);

    /**
     * The only call addressed by stream id rather than session id. It carries an optional payload
     * stream and a per-message timeout.
     */
    Deferred sendDirectStream(String streamId, String messageType, Object[] params, InputStream payload, Integer timeout);

    Deferred uploadResource(String gssId, String resourceName, String resourceType, InputStream resource);

    Deferred getResources(String gssId);

    Deferred getResource(String gssId, String resourceName);

    Deferred checkPendingCall(String gssId);

    Deferred receptionJoin(String gssId, String token, String name);

    Deferred receptionAccept(String gssId, String token);

    Deferred receptionReject(String gssId, String token);

    Deferred receptionList(String gssId);

    Deferred documentEnter(String gssId, Integer documentId);

    /**
     * A document page upload pairs the page number with its data stream under the document token.
     */
    Deferred documentUploadPage(String gssId, String token, Integer page, InputStream data);

    Deferred documentSetMarkupMode(String gssId, String token, Integer page);

    Deferred documentSetNavigationMode(String gssId, String token);

    Deferred documentPageReady(String gssId, String token, Integer page);

    Deferred documentExit(String gssId, String token);

    Deferred telestrationUndo(String gssId);

    Deferred telestrationClearAll(String gssId);

    Deferred getRecordingSettings(String gssId);

    Deferred setRecordingSettings(String gssId, Boolean enabled);

    Deferred getSessionHostId(String gssId);

    Deferred getSessionOrganizerId(String gssId);

    /**
     * Like GaldrClientInterface: these return a Deferred as the remote calls do.
     */
    Deferred raiseError(Exception e);

    /**
     * raiseError and runBlock let callers wrap a local error or block in the same Deferred flow as
     * a remote call.
     */
    Deferred runBlock(BasicBlock block);
}
