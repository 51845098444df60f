/*
 * Callback contract for everything the server pushes into a GSS session client. It has one method
 * per event: alerts, chat, state changes and refreshes, session commands, reception requests,
 * session readiness and video end, participant rejection, direct streams and host change. It also
 * has three connection lifecycle events. An implementation is registered through
 * GssClientInterface.setGssClientDelegate.
 */
package com.renvevex.libballyhooj.gss;

import com.renvevex.libballyhooj.gss.models.GssSessionReadyInfo;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.ReceptionUser;
import com.renvevex.libballyhooj.gss.models.RejectedReason;
import com.renvevex.libballyhooj.gss.models.state.GssSessionState;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Receives what the GSS server sends to GssClient (its remote* methods) and the connection events.
 * The results go back to the server: true when the call was handled.
 */
public interface GssClientDelegate {
    boolean gssSessionAlertMessage(String gssId, String message, String key, int index);

    /**
     * A single state change carries the sender and the revision the state reached.
     */
    boolean gssClientStateChanged(String gssId, String senderId, String path, GssStateCommand command, int revision);

    /**
     * A batch delivers its commands together under one path, type and revision.
     */
    boolean gssClientStateBatchChanged(String gssId, String senderId, String path, ArrayList<GssStateCommand> commands, String type, int revision);

    /**
     * This is the only callback that returns an Object instead of a handled flag, so its value can
     * serve as the command's answer.
     */
    Object gssClientSessionCommand(String gssId, String senderId, String command, String type, HashMap<String, Object> params);

    boolean gssClientSessionChat(String gssId, String key, String sender, String message);

    /**
     * Unlike the change callbacks, the refresh gets the whole state and a boxed revision.
     */
    boolean gssStateRefreshed(String gssId, String path, GssSessionState state, Integer revision);

    boolean gssReceptionRequested(String gssId, String token, ReceptionUser user);

    boolean gssReceptionCancelled(String gssId, String token, String sessionId);

    boolean gssSessionReady(String gssId, String hostId, String sessionId, GssSessionReadyInfo readyInfo, String iceConfig);

    boolean gssSessionVideoEnded(String gssId, String hostId, String sessionId);

    boolean gssParticipantRejected(String gssId, String token, String type, RejectedReason reason, String description, String details);

    boolean gssStreamRequested(String gssId, String userId, String connectionId, String streamId);

    boolean gssStreamClosed(String gssId, String userId, String connectionId, String streamId);

    /**
     * Stream messages are keyed by stream id, not by session id, and may carry a binary payload
     * stream.
     */
    boolean gssStreamMessage(String streamId, String messageType, Integer level, Object[] params, InputStream payload);

    boolean gssHostChanged(String gssId, String path, String hostId);

    /**
     * The connection events take no session id, as they concern the client link itself.
     */
    boolean onGssClientConnecting();

    boolean onGssClientConnected();

    boolean onGssClientProtocolError(String errorMessage);
}
