/*
 * Declares the callbacks an implementer supplies for server-pushed notifications and for
 * connection state. Most take a Serializable userId as their first argument; the global refresh,
 * account change and diagnostic callbacks do not. The interface holds no state and imposes no call
 * order of its own.
 */
package com.renvevex.libballyhooj.client;

import com.renvevex.libballyhooj.client.models.Account;
import com.renvevex.libballyhooj.client.models.BriefContact;
import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.libballyhooj.client.models.Enterprise;
import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.Group;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Receives what the Galdr server sends to GaldrClient (its remote* methods) and the connection
 * events. The boolean results go back to the server: true when the call was handled.
 */
public interface GaldrClientDelegate {
    boolean clientGlobalRefresh();

    boolean clientUserRefresh(Serializable userId);

    boolean clientAccountChanged(Account account);

    boolean clientGroupChanged(Serializable userId, Group group);

    boolean clientContactRequestRefresh(Serializable userId);

    boolean clientContactRequestAdded(Serializable userId, ContactRequest contactRequest);

    boolean clientContactRequestRemoved(Serializable userId, Serializable requestId);

    boolean clientContactRefresh(Serializable userId);

    boolean clientContactChanged(Serializable userId, BriefContact contact);

    boolean clientContactAdded(Serializable userId, BriefContact contact);

    boolean clientContactRemoved(Serializable userId, Serializable contactId);

    boolean clientEnterpriseRefresh(Serializable userId);

    boolean clientEnterpriseChanged(Serializable userId, Enterprise enterprise);

    boolean clientEnterpriseContactRefresh(Serializable userId, Integer enterpriseId);

    boolean clientDiagnosticGetLogs(String uploadId);

    /**
     * Returns a map rather than a handled flag; the keys and values are left to the implementer.
     */
    HashMap<String, Object> clientDiagnosticGetSummary();

    /**
     * Returns raw bytes rather than a handled flag.
     */
    byte[] clientDiagnosticScreenshot();

    /**
     * The session callbacks identify the session in two ways: create and update receive the whole
     * GaldrSession, while remove gets only its string id.
     */
    boolean clientSessionCreated(Serializable userId, GaldrSession session);

    boolean clientSessionRemoved(Serializable userId, String sessionId);

    boolean clientSessionUpdated(Serializable userId, GaldrSession session);

    boolean clientSessionVideoRequested(Serializable userId, String sessionId, String requestId, String message, BriefContact from);

    boolean clientSessionVideoRequestAccepted(Serializable userId, String sessionId, String requestId);

    boolean clientSessionVideoRequestDeclined(Serializable userId, String sessionId, String requestId, String message, int code, String reason);

    boolean clientSessionVideoRequestCanceled(Serializable userId, String sessionId, String requestId, String message);

    /**
     * The three connection callbacks return void, so unlike the rest they send no result back.
     */
    void onGaldrClientConnecting();

    void onGaldrClientConnected();

    /**
     * Receives only a message string; no error code or exception object reaches the delegate.
     */
    void onGaldrClientProtocolError(String errorMessage);
}
