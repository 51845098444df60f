package com.renvevex.lime.hlsdk.models.gss;

import android.graphics.PointF;

import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.librcl.RelayInputStream;
import com.renvevex.lime.hlsdk.models.gss.locks.TelestrationLockSession;
import com.renvevex.lime.hlsdk.models.renderer.camera.ARCamera;
import com.renvevex.lime.hlsdk.models.renderer.telestration.ARTelestration;
import com.renvevex.lime.hlsdk.models.renderer.telestration.ARTelestrationDrawableArrow;
import com.renvevex.lime.hlsdk.models.renderer.telestration.ARTelestrationDrawableCurve;
import com.renvevex.lime.hlsdk.models.renderer.telestration.ARTelestrationDrawablePushPin;
import com.renvevex.lime.hlsdk.models.renderer.telestration.ControlPoint;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationModel;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationQueue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * Sends telestration to the session: the lock sessions' state commands as one batch, and live
 * AR strokes relayed to the receiver.
 *
 * A participant drawing on the receiver's live AR video cannot place the stroke in the
 * receiver's world, so it streams the stroke's image points (normalized to the receiver's video)
 * over a GSS direct stream. The receiver hit-tests them with its AR camera, draws them as its own
 * AR telestration owned by the sender, and writes them to the session state under its
 * telestration lock.
 *
 * There is one joined direct stream per remote participant, requested by whichever side meets the
 * other first. A relayed stroke is one direct stream message: its type is the drawable type
 * ("ar_curves", "ar_arrows" or "ar_push_pins"), its params are [uid, hex color, sender participant
 * id], and its payload runs until the sender finishes the stroke, 8 bytes a point (x then y as
 * big-endian floats).
 */
public class TelestrationCommunicator {

    private static final String CURVES = "ar_curves";
    private static final String ARROWS = "ar_arrows";
    private static final String PUSH_PINS = "ar_push_pins";

    private static final int RELAY_TIMEOUT_SECONDS = 100;

    private final HLGssVideoManager videoManager;

    /**
     * Joined direct stream id by remote participant id.
     */
    private final Map<String, String> relayingStreams = new ConcurrentHashMap<>();

    /**
     * Payload of each stroke being relayed, by telestration uid.
     */
    private final Map<String, RelayInputStream> outputStreams = new ConcurrentHashMap<>();

    /**
     * Relayed strokes are read off the main thread: each point waits for the AR camera.
     */
    private final ExecutorService relayReaders = Executors.newCachedThreadPool();

    public TelestrationCommunicator(HLGssVideoManager videoManager) {
        this.videoManager = videoManager;
    }

    /**
     * Sends the commands in one update_batch_state. On failure the state is fetched again, so the
     * drawings follow what GSS holds; the failure still reaches the caller.
     */
    public Deferred sendTelestrationMessages(List<GssStateCommand> messages) {
        Deferred deferred = videoManager.updateBatchState(messages);
        deferred.addErrback(e -> onSendTelestrationMessagesFailed(messages, e));
        return deferred;
    }

    Object onSendTelestrationMessagesFailed(List messages, Throwable e) {
        Timber.e(e, "failed to send %d telestration messages", messages.size());
        videoManager.handleInvalidState();
        return e;
    }

    // RELAYING STREAMS

    public void prepareRelayingStreams() {
        for (StateParticipant participant : videoManager.getRemoteParticipants()) {
            prepareRelayingStream(participant.getParticipantId(), false);
        }
    }

    /**
     * Requests and joins a direct stream to the participant. With renew a known stream is
     * replaced, as when the participant comes back.
     */
    public void prepareRelayingStream(String participantId, boolean renew) {
        StateParticipant local = videoManager.getLocalParticipant();
        if (local == null || participantId.equals(local.getParticipantId())) {
            return;
        }
        if (renew || !relayingStreams.containsKey(participantId)) {
            requestRelayingStream(participantId);
        }
    }

    /**
     * Resolves with the joined stream's id.
     */
    private Deferred requestRelayingStream(String participantId) {
        Deferred deferred = videoManager.mGssClient.requestDirectStream(videoManager.mParticipantToken, participantId);
        deferred.addCallback(streamId -> joinRelayingStream(participantId, (String) streamId));
        return deferred;
    }

    private Deferred joinRelayingStream(String participantId, String streamId) {
        Deferred deferred = videoManager.mGssClient.joinDirectStream(videoManager.mParticipantToken, streamId);
        deferred.addBlocks(o -> {
            relayingStreams.put(participantId, streamId);
            return streamId;
        }, e -> onJoinRelayingStreamFailed(e));
        return deferred;
    }

    static Object onJoinRelayingStreamFailed(Throwable e) {
        Timber.e(e, "could not join a relaying stream");
        return e;
    }

    /**
     * Drops every stream and ends every stroke being relayed (the GSS client closed them).
     */
    public void clearAllRelayingStreams() {
        relayingStreams.clear();
        for (RelayInputStream payload : outputStreams.values()) {
            payload.writeEOF();
        }
        outputStreams.clear();
    }

    /**
     * A remote participant opened a stream to this one. HLGssVideoManager names the arguments
     * (sessionId, participantId, streamId, label); GSS sends the requester's id second and the
     * stream id last.
     */
    public boolean gssStreamRequested(String sessionId, String participantId, String connectionId, String streamId) {
        joinRelayingStream(participantId, streamId);
        return true;
    }

    public boolean gssStreamClosed(String sessionId, String participantId, String connectionId, String streamId) {
        relayingStreams.values().remove(streamId);
        return true;
    }

    // SENDING

    public void relayARCurveImagePoints(String uid, String hexColor) {
        relayImagePoints(CURVES, uid, hexColor);
    }

    public void relayARArrowImagePoints(String uid, String hexColor) {
        relayImagePoints(ARROWS, uid, hexColor);
    }

    public void relayARPushPinImagePoints(String uid, String hexColor) {
        relayImagePoints(PUSH_PINS, uid, hexColor);
    }

    /**
     * Opens the stroke's message on the receiver's stream, asking for the stream first when there
     * is none. Points sent before the message goes out wait in its payload. Without a receiver
     * nothing is relayed.
     */
    private void relayImagePoints(String type, String uid, String hexColor) {
        String receiverId = videoManager.getReceiverId();
        if (receiverId == null) {
            return;
        }
        RelayInputStream payload = new RelayInputStream();
        outputStreams.put(uid, payload);
        Object[] params = {uid, hexColor, videoManager.getLocalParticipant().getParticipantId()};
        String streamId = relayingStreams.get(receiverId);
        if (streamId != null) {
            sendRelayed(streamId, type, params, payload);
        } else {
            requestRelayingStream(receiverId).addCallback(id -> {
                sendRelayed((String) id, type, params, payload);
                return null;
            });
        }
    }

    private void sendRelayed(String streamId, String type, Object[] params, RelayInputStream payload) {
        videoManager.mGssClient.sendDirectStream(streamId, type, params, payload, RELAY_TIMEOUT_SECONDS)
                .addErrback(e -> {
                    Timber.e(e, "relaying %s failed", params[0]);
                    return e;
                });
    }

    /**
     * Adds a point to the stroke being relayed; a stroke that is not relayed is skipped.
     */
    public void sendImagePoints(String uid, PointF imagePoint) {
        RelayInputStream payload = outputStreams.get(uid);
        if (payload != null) {
            payload.write(ByteBuffer.allocate(8).putFloat(0, imagePoint.x).putFloat(4, imagePoint.y));
        }
    }

    /**
     * Ends the stroke's payload, which ends its message.
     */
    public void finishRelayingOutputStream(String uid) {
        RelayInputStream payload = outputStreams.remove(uid);
        if (payload != null) {
            payload.writeEOF();
        }
    }

    // RECEIVING

    /**
     * A relayed stroke arrived (on the main thread). HLGssVideoManager names the arguments
     * (sessionId, participantId, streamId, message, stream); GSS hands over the stream id, the
     * message type, its level, the params and the payload. The drawable is made here, under a
     * telestration lock session when one is to be had, and its points are drawn as they come.
     * The CREATE is left out when the stroke is already known (the sender wrote it on a frozen
     * frame).
     */
    public boolean gssStreamMessage(String streamId, String type, Integer level, Object[] params, InputStream payload) {
        String uid = (String) params[0];
        String hexColor = (String) params[1];
        String senderId = (String) params[2];
        TelestrationModel model = TelestrationManager.getInstance().getTelestrationModel();
        boolean known = model.getARCurve(uid) != null || model.getARArrow(uid) != null || model.getARPushPin(uid) != null;
        TelestrationLockSession lockSession = videoManager.getLockManager().getTelestrationLockSession();
        final ARTelestration telestration;
        switch (type) {
            case CURVES:
                telestration = model.newLocalARCurve(senderId, uid, 1f, hexColor, lockSession);
                break;
            case ARROWS:
                telestration = model.newLocalARArrow(senderId, uid,
                        TelestrationManager.getInstance().getDepthManager().getNextZIndex(), hexColor, lockSession);
                break;
            case PUSH_PINS:
                telestration = model.newLocalARPushPin(senderId, uid,
                        TelestrationManager.getInstance().getDepthManager().getNextZIndex(), hexColor, lockSession);
                break;
            default:
                return false;
        }
        if (lockSession != null && !known) {
            lockSession.addChange("telestration/" + type + "/" + uid, StateOperation.CREATE,
                    Collections.singletonList(hexColor), TelestrationQueue.OperationType.ADD);
        }
        relayReaders.execute(() -> drawRelayedPoints(telestration, lockSession, payload));
        return true;
    }

    /**
     * Reads points until the sender ends the stroke, then finishes the drawing and its lock
     * session.
     */
    private void drawRelayedPoints(ARTelestration telestration, TelestrationLockSession lockSession, InputStream payload) {
        DataInputStream points = new DataInputStream(payload);
        try {
            while (true) {
                PointF point = new PointF(points.readFloat(), points.readFloat());
                if (telestration instanceof ARTelestrationDrawableCurve) {
                    ((ARTelestrationDrawableCurve) telestration).convertNormalizedImagePoint(point);
                } else if (telestration instanceof ARTelestrationDrawablePushPin) {
                    ((ARTelestrationDrawablePushPin) telestration).processNormalizedImagePoint(point);
                } else {
                    drawRelayedArrowPoint((ARTelestrationDrawableArrow) telestration, point);
                }
            }
        } catch (IOException e) {
            // EOFException: the stroke is complete
            Timber.d("relayed stroke %s ended", telestration.getUid());
        }
        TelestrationManager.getInstance().getTelestrationModel().finishDrawingARTelestration(telestration);
        if (lockSession != null) {
            lockSession.complete();
        }
    }

    private void drawRelayedArrowPoint(ARTelestrationDrawableArrow arrow, PointF point) {
        ARCamera camera = TelestrationManager.getInstance().getTelestrationModel().getARCamera();
        if (camera == null) {
            return;
        }
        ControlPoint controlPoint = new ControlPoint(point);
        controlPoint.setImagePoint(new PointF(point.x * camera.getVideoWidth(), point.y * camera.getVideoHeight()));
        arrow.processImagePoint(controlPoint);
    }
}
