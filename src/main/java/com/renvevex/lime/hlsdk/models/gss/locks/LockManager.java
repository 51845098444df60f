/*
 * Coordinates the local participant's telestration and pan/zoom photo locks with the shared GSS
 * session state, and the lock sessions that batch changes under those locks. Callers get a session
 * from getTelestrationLockSession or getPanZoomLockSession. The first session becomes current,
 * acquires its lock with a CREATE state command and then starts its timer, while later sessions
 * wait in a queue. When a session's final update finishes, endLockSession releases the lock, or
 * keeps it when the next queued session needs the same type, and starts the next session. A
 * LockState for each type mirrors the server, reset and invalidateLockSessions rebuild it from
 * session state, and pushTelestrationLockSessions sends pending telestration commands at once and
 * then drops every session.
 */
package com.renvevex.lime.hlsdk.models.gss.locks;

import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.state.GssSessionState;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoLockDeniedEvent;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Manages photo locks.
 */
public class LockManager {
    // region Lock session scope member variables
    private LockSession mCurrentLockSession = null;
    /**
     * Sessions requested while another is current, kept in request order: the getters append at
     * the tail and alwaysAfterFinalSend pops from the head, so they start first in, first out.
     */
    private LinkedList<LockSession<?>> backupLockSessions;
    // endregion

    private enum LockState {
        /**
         * Only ACQUIRING_LOCK and HAS_LOCK count as holding the lock in localHasPhotoLock;
         * RELEASING_LOCK marks a state that releaseLock clears to NO_LOCK once the server answers.
         */
        NO_LOCK,
        ACQUIRING_LOCK,
        HAS_LOCK,
        RELEASING_LOCK
    }

    // region Lock management
    private LockState mTelestrationLockState = LockState.NO_LOCK;
    /**
     * One state per lock type; after construction both are written only through setLockState,
     * which synchronizes on mLockSync.
     */
    private LockState mPanZoomLockState = LockState.NO_LOCK;
    private final Object mLockSync = new Object();
    // endregion

    private HLGssVideoManager mHlGssVideoManager;
    /**
     * True while pushTelestrationLockSessions is sending; it stops both getters from handing out
     * sessions and makes isAppropriateToReleaseLock ignore the queue.
     */
    private boolean mPushingChanges = false;

    public LockManager(HLGssVideoManager hlGssVideoManager) {
        mHlGssVideoManager = hlGssVideoManager;
        backupLockSessions = new LinkedList<>();
    }

    /**
     * Resets the lock manager.
     */
    public void reset(GssSessionState state, String localParticipantId) {
        synchronized (mLockSync) {
            // Both states are cleared first, then HAS_LOCK is set only for the type the session
            // state records for this participant; with no entry the value is null, setLockState
            // ignores it, and both types stay NO_LOCK.
            mPushingChanges = false;
            setLockState(PhotoLockType.TELESTRATION, LockState.NO_LOCK);
            setLockState(PhotoLockType.PAN_ZOOM, LockState.NO_LOCK);
            // always set lock to what truth is
            setLockState((PhotoLockType) state.getPhotoLocks().get(localParticipantId), LockState.HAS_LOCK);
        }
    }

    // region Public interface
    public TelestrationLockSession getTelestrationLockSession() {
        Timber.d("getTelestrationLockSession");
        // With the second test this denies only when a remote participant holds PAN_ZOOM, since
        // holding TELESTRATION ourselves is excluded; a remote TELESTRATION lock does not block a
        // new telestration session.
        if (lockUnavailable(PhotoLockType.TELESTRATION) && !localHasPhotoLock(PhotoLockType.TELESTRATION)) {
            EventBus.getDefault().post(new PhotoLockDeniedEvent(mHlGssVideoManager.getLocalParticipant(), PhotoLockType.TELESTRATION));
            return null;
        }
        // No session is handed out during a push or while a live pan/zoom session is current, and
        // that null return posts no denial event. A current telestration session does not block
        // this, so the new one is queued behind it.
        if (!mPushingChanges && !isLockSessionActiveAndOfType(PhotoLockType.PAN_ZOOM)) {
            if (mCurrentLockSession == null) {
                startLockSession(new TelestrationLockSession(mHlGssVideoManager));
                return (TelestrationLockSession) mCurrentLockSession;
            } else {
                TelestrationLockSession lockSession = new TelestrationLockSession(mHlGssVideoManager);
                // A queued session acquires nothing yet; it gets its own acquire when
                // alwaysAfterFinalSend pops it to the front.
                backupLockSessions.add(lockSession);
                return lockSession;
            }
        }
        return null;
    }

    public PanZoomLockSession getPanZoomLockSession() {
        Timber.d("getPanZoomLockSession");
        // Denies when a remote participant holds either lock type and we hold no pan/zoom lock, so
        // a remote TELESTRATION lock blocks pan/zoom even though it does not block telestration.
        if (lockUnavailable(PhotoLockType.PAN_ZOOM) && !localHasPhotoLock(PhotoLockType.PAN_ZOOM)) {
            EventBus.getDefault().post(new PhotoLockDeniedEvent(mHlGssVideoManager.getLocalParticipant(), PhotoLockType.PAN_ZOOM));
            return null;
        }
        // Pan/zoom applies only in photo mode or doc sharing; otherwise null is returned without a
        // denial event.
        if (!mHlGssVideoManager.isPhotoMode() && !mHlGssVideoManager.isDocSharing()) {
            return null;
        }
        // Same queueing as the telestration getter, but blocked by a live telestration session
        // instead.
        if (!mPushingChanges && !isLockSessionActiveAndOfType(PhotoLockType.TELESTRATION)) {
            if (mCurrentLockSession == null) {
                startLockSession(new PanZoomLockSession(mHlGssVideoManager));
                return (PanZoomLockSession) mCurrentLockSession;
            } else {
                PanZoomLockSession lockSession = new PanZoomLockSession(mHlGssVideoManager);
                backupLockSessions.add(lockSession);
                return lockSession;
            }
        }
        return null;
    }


    /**
     * instanceof is false for null, so isDead is called only when a current session exists.
     */
    private boolean isLockSessionActiveAndOfType(PhotoLockType lockType) {
        return ((lockType == PhotoLockType.TELESTRATION && mCurrentLockSession instanceof TelestrationLockSession)
                || (lockType == PhotoLockType.PAN_ZOOM && mCurrentLockSession instanceof PanZoomLockSession))
                && !mCurrentLockSession.isDead();
    }

    private void startLockSession(LockSession<?> lockSession) {
        Timber.d(">>>andrsdk-342 startLockSession: %s", lockSession.getLockType());
        mCurrentLockSession = lockSession;
        // acquireLock resolves without a server call when locks aren't required or we already hold
        // or are acquiring this type, so a handoff between two same-type sessions starts the next
        // timer at once.
        acquireLock(mHlGssVideoManager.getLocalParticipant().getParticipantId(),
                mCurrentLockSession.getLockType())
                .addBlocks(o -> {
                    // only start the session if it is still the current one
                    if (mCurrentLockSession == lockSession)
                        mCurrentLockSession.startUpdating();
                    return true;
                }, e -> {
                    Timber.e(e, "error getting photo lock.%s", lockSession.getLockType());
                    // Any acquire failure drops the current session and every queued session and
                    // recovers state from the server; the denial event is posted only for the
                    // invalid-state-change error code.
                    invalidateLockSessions(true);
                    if (BallyhooExceptionDB.getErrorCode(e) == BallyhooExceptionDB.INVALID_STATE_CHANGE.getCode()) {
                        EventBus.getDefault().post(new PhotoLockDeniedEvent(mHlGssVideoManager.getLocalParticipant(), lockSession.getLockType()));
                    }
                    return false;
                });
    }

    /**
     * Call from lock session when your work is done.
     * This relinquishes the lock to the next session if there is one.
     */
    public void endLockSession(LockSession lockSession, Deferred deferred) {
        // LockSessionBase calls this from its timer flush with the deferred of the final update,
        // once the session is dead. The first handler pair releases the lock after that update;
        // the second pair clears the current session and starts the next queued one.
        deferred.addBlocks(new Callback<Object>() {
            @Override
            public Object cb(Object o) throws Exception {
                // releaseLock skips the DELETE and resolves at once when the next queued session
                // needs the same type, so the lock passes straight to that session.
                return LockManager.this.releaseLock(mHlGssVideoManager.getLocalParticipant().getParticipantId(),
                        lockSession.getLockType());
            }
        }, e -> {
            Timber.e(e, ">>>andrsdk-342 Error ending lock session.");
            // A failed final update invalidates all sessions with state recovery, so
            // alwaysAfterFinalSend, if it runs afterwards, finds the queue empty.
            invalidateLockSessions(true);
            return false;
        });
        deferred.addBlocks(o -> {
            alwaysAfterFinalSend();
            return true;
        }, e -> {
            alwaysAfterFinalSend();
            return false;
        });
    }

    // 不管是成功发送还是发送失败, 都会清理当前  session
    private void alwaysAfterFinalSend() {
        Timber.d(">>>andrsdk-342 setting mCurrentLockSession to null");
        mCurrentLockSession = null;
        if (!backupLockSessions.isEmpty()) {
            // pop takes the oldest queued session; starting it issues its own acquire, which is a
            // no-op if the lock was kept for it.
            startLockSession(backupLockSessions.pop());
        }
    }

    /**
     * Destroys all lock session instances. Invoke on exception to lock session.
     *
     * @param recoverState True if you wish to recover GSS state from server
     */
    public void invalidateLockSessions(boolean recoverState) {
        // Does nothing at all when no session is current.
        if (mCurrentLockSession != null) {
            mCurrentLockSession.invalidate();
            mCurrentLockSession = null;
            if (backupLockSessions != null) {
                ListIterator<LockSession<?>> backupLockSessionListIterator = backupLockSessions.listIterator(0);
                while (backupLockSessionListIterator.hasNext()) {
                    LockSession<?> lockSession = backupLockSessionListIterator.next();
                    lockSession.invalidate();
                }
                backupLockSessions.clear();
            }
            // A successful push passes false, so the local photo transform and telestration are
            // left as they are rather than reloaded.
            if (mHlGssVideoManager.isActive() && recoverState) {
                mHlGssVideoManager.setPhotoTransformMatrixFromGSS();
                TelestrationManager.getInstance().reset();
            }
            // Local lock states are then rebuilt from the session state, which also clears
            // mPushingChanges.
            reset(mHlGssVideoManager.getGssSessionState(), mHlGssVideoManager.getLocalParticipant().getParticipantId());
        }
    }


    /**
     * Filters the participant-to-lock map by value and looks each matching id up in the
     * participant map. For example, locks {a: PAN_ZOOM, b: TELESTRATION} queried with PAN_ZOOM
     * give a list holding only a's participant. The list follows the map's entry order.
     */
    public List<StateParticipant> getParticipantsWithLock(final PhotoLockType lockType) {
        return StreamSupport.stream(mHlGssVideoManager.getGssSessionState().getPhotoLocks().entrySet())
                .filter(stringPhotoLockTypeEntry -> stringPhotoLockTypeEntry.getValue() == lockType)// remove participants without the type in question
                .map(stringPhotoLockTypeEntry -> (StateParticipant) mHlGssVideoManager.getGssSessionState().getStateParticipants().get(stringPhotoLockTypeEntry.getKey()))// return participants that hold locks
                .collect(Collectors.toList());
    }
    // endregion


    //------------------------------------------------------------------------------------------------
    // Lock logic
    //------------------------------------------------------------------------------------------------
    /**
     * @param ptlType PhotoLockType type
     * @return Whether a lock of type <code>ptlType</code> is currently unavailable to us.
     */
    private boolean lockUnavailable(PhotoLockType ptlType) {
        boolean returnVal = false;
        // Holding the lock ourselves also counts as unavailable, which is why both getters pair
        // this with !localHasPhotoLock.
        switch (ptlType) {
            case TELESTRATION:
                returnVal = localHasPhotoLock(PhotoLockType.TELESTRATION) || remoteHasPhotoLock(PhotoLockType.PAN_ZOOM);
                break;
            case PAN_ZOOM:
                returnVal = localHasPhotoLock(PhotoLockType.PAN_ZOOM) || remoteHasPhotoLock(PhotoLockType.PAN_ZOOM) || remoteHasPhotoLock(PhotoLockType.TELESTRATION);
                break;
            default:
                // Any other lock type is always treated as unavailable.
                returnVal = true;
                break;
        }
        return returnVal;
    }

    // Returns true if we hold the lock or are in the process of acquiring it.
    private boolean localHasPhotoLock(PhotoLockType ptlType) {
        boolean localHasPhotoLock = false;
        switch (ptlType) {
            case TELESTRATION:
                // RELEASING_LOCK is not counted, so a new acquire may start while a release is
                // still pending.
                localHasPhotoLock = mTelestrationLockState == LockState.ACQUIRING_LOCK || mTelestrationLockState == LockState.HAS_LOCK;
                break;
            case PAN_ZOOM:
                localHasPhotoLock = mPanZoomLockState == LockState.ACQUIRING_LOCK || mPanZoomLockState == LockState.HAS_LOCK;
                break;
        }
        // Lock types other than the two handled give false.
        return localHasPhotoLock;
    }

    private boolean remoteHasPhotoLock(PhotoLockType ptlType) {
        // Reads the server-side lock map, unlike localHasPhotoLock, which uses the local state
        // fields.
        return hasLock(mHlGssVideoManager.getRemoteParticipants(), ptlType);
    }

    private boolean hasLock(List<StateParticipant> list, PhotoLockType lockType) {
        for (StateParticipant participant : list) {
            if (hasLock(participant.getParticipantId(), lockType)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasLock(String participantId, PhotoLockType lockType) {
        // Each participant id maps to a single lock type, so one participant can't be recorded
        // holding TELESTRATION and PAN_ZOOM at once.
        if (mHlGssVideoManager.getGssSessionState().getPhotoLocks().get(participantId) == lockType) {
            return true;
        }
        return false;
    }

    public void releasePanZoomLock(Runnable onLockReleased) {
        releaseLock(mHlGssVideoManager.getLocalParticipant().getParticipantId(),
                PhotoLockType.PAN_ZOOM).addCallback(o -> {
            Timber.d("pan/zoom lock released");
            if (onLockReleased != null) {
                onLockReleased.run();
            }
            return null;
        });
    }

    public Deferred pushTelestrationLockSessions() {
        Timber.d("pushTelestrationLockSessions");
        // With nothing to push, this returns the same runBlock no-op result the lock methods use
        // and leaves mPushingChanges untouched.
        if (mCurrentLockSession == null) {
            return mHlGssVideoManager.runBlock(() -> true);
        }
        // Set before collecting, so the getters hand out no new sessions and releaseLock stops
        // keeping the lock for a queued same-type session.
        mPushingChanges = true;

        List<GssStateCommand> telestrationCommands = new ArrayList<>();
        if (mCurrentLockSession instanceof TelestrationLockSession) {
            telestrationCommands.addAll(((TelestrationLockSession) mCurrentLockSession).getCommands());
        }
        // Collects only the unbroken run of telestration sessions at the head of the queue. For
        // example, a current telestration session with 3 commands and a queue of [telestration 2,
        // pan/zoom, telestration 4] sends 5 commands. The last session's 4 are never sent, and
        // invalidation then drops that session.
        if (!backupLockSessions.isEmpty()) {
            ListIterator<LockSession<?>> backupLockSessionListIterator = backupLockSessions.listIterator(0);
            while (backupLockSessionListIterator.hasNext()) {
                LockSession lockSession = backupLockSessionListIterator.next();
                if (lockSession instanceof TelestrationLockSession) {
                    telestrationCommands.addAll(((TelestrationLockSession) lockSession).getCommands());
                } else {
                    break;
                }
            }
        }
        Deferred sendMessages;
        if (telestrationCommands.size() > 0) {
            // Acquire, send and release are chained in that order; because mPushingChanges is set,
            // this release ignores the queue.
            sendMessages = acquireLock(mHlGssVideoManager.getLocalParticipant().getParticipantId(), PhotoLockType.TELESTRATION);
            sendMessages.addCallback(o -> {
                Deferred deferred2 = mHlGssVideoManager.getTelestrationCommunicator().sendTelestrationMessages(telestrationCommands);
                deferred2.addCallback(o1 -> releaseLock(mHlGssVideoManager.getLocalParticipant().getParticipantId(), PhotoLockType.TELESTRATION));
                return deferred2;
            });
        } else {
            // With no telestration commands nothing is sent, but the sessions are still
            // invalidated below.
            sendMessages = mHlGssVideoManager.runBlock(() -> true);
        }
        sendMessages.addBlocks(o -> {
            // Success invalidates without state recovery and failure invalidates with it; both
            // clear mPushingChanges, even when invalidation finds no current session and so skips
            // its own reset.
            invalidateLockSessions(false);
            mPushingChanges = false;
            return true;
        }, e -> {
            invalidateLockSessions(true);
            mPushingChanges = false;
            return false;
        });

        return sendMessages;
    }


    /**
     * Keeps the lock when the next queued session needs the same type, so the handoff needs no
     * release and re-acquire, unless a push is in progress, since every queued session is then
     * invalidated. Also false when locks aren't required or we don't hold this one.
     */
    private boolean isAppropriateToReleaseLock(PhotoLockType photoLockType) {
        // For example, holding TELESTRATION with no push and TELESTRATION at the queue head gives
        // false, so the lock stays; with PAN_ZOOM at the head it gives true.
        return localHasPhotoLock(photoLockType) && isPhotoLockRequired() &&
                (mPushingChanges || backupLockSessions.peek() == null ||
                        backupLockSessions.peek().getLockType() != photoLockType);
    }

    private boolean isAppropriateToAcquireLock(PhotoLockType photoLockType) {
        // False while ACQUIRING_LOCK or HAS_LOCK, so repeated acquires reduce to a no-op.
        return isPhotoLockRequired() && !localHasPhotoLock(photoLockType);
    }

    private boolean isPhotoLockRequired() {
        // Without session state or a local participant, or when the session doesn't require locks,
        // acquire and release both return a no-op and the local states stay as they were.
        return mHlGssVideoManager.getGssSessionState() != null &&
                mHlGssVideoManager.getLocalParticipant() != null && mHlGssVideoManager.getGssSessionState().isPhotoLockRequired();
    }

    /**
     * Call to acquire a photo lock for your participant.
     *
     * @return Deferred promise.
     */
    private Deferred acquireLock(String participantId, PhotoLockType lockType) {
        if (!isAppropriateToAcquireLock(lockType)) {
            return mHlGssVideoManager.runBlock(() -> true); // nothing to acquire, no-op and resolve.
        }
        Timber.d("acquireLock: " + lockType + "\n pan zoom state: " + mPanZoomLockState + " telestration state: " + mTelestrationLockState);
        // ACQUIRING_LOCK is set before the request, so concurrent getters and acquires already
        // treat the lock as ours.
        setLockState(lockType, LockState.ACQUIRING_LOCK);
        // Creates this participant's entry under role/params/photo_locks with the lock's name as
        // its single value.
        GssStateCommand gssStateCommand = new GssStateCommand("role/params/photo_locks/" + participantId, StateOperation.CREATE, Collections.singletonList(lockType.getLockName()));
        Deferred promise = mHlGssVideoManager.updateState(gssStateCommand);
        promise.addBlocks(o -> {
            Timber.d("we got the lock: " + lockType);
            setLockState(lockType, LockState.HAS_LOCK);
            return null;
        }, e -> {
            Timber.e(e, "failed to get lock: %s", lockType);
            setLockState(lockType, LockState.NO_LOCK);
            // Rethrows after resetting to NO_LOCK, so handlers added later, such as
            // startLockSession's, receive the error.
            throw (Exception) e;
        });

        return promise;
    }

    private void setLockState(PhotoLockType lockType, LockState lockState) {
        // A null type is ignored; reset relies on this when the session state has no lock entry
        // for the local participant.
        if (lockType == null) {
            return;
        }
        synchronized (mLockSync) {
            switch (lockType) {
                case TELESTRATION:
                    mTelestrationLockState = lockState;
                    break;
                case PAN_ZOOM:
                    mPanZoomLockState = lockState;
                    break;
            }
        }
    }

    /**
     * Call to release a lock to which your participant currently has access.
     *
     * @return Deferred promise.
     */
    private Deferred releaseLock(String participantId, PhotoLockType lockType) {
        if (!isAppropriateToReleaseLock(lockType)) {
            return mHlGssVideoManager.runBlock(() -> true);
        }
        // Both types are marked, not only lockType, because the DELETE below removes this
        // participant's whole entry, whatever lock it holds.
        Timber.d("releaseLock\npan zoom lock: " + mPanZoomLockState + " telestration lock: " + mTelestrationLockState);
        // lock state is in normalized with server. to not put server out of sync, we can only take the lock state off the books when it has been confirmed by the server. (or failed)
        switch (mPanZoomLockState) {
            case ACQUIRING_LOCK:
            case HAS_LOCK:
            case RELEASING_LOCK:
                setLockState(PhotoLockType.PAN_ZOOM, LockState.RELEASING_LOCK);
                break;
        }

        switch (mTelestrationLockState) {
            case ACQUIRING_LOCK:
            case HAS_LOCK:
            case RELEASING_LOCK:
                setLockState(PhotoLockType.TELESTRATION, LockState.RELEASING_LOCK);
                break;
        }
        GssStateCommand gssStateCommand = new GssStateCommand("role/params/photo_locks/" + participantId, StateOperation.DELETE, Collections.singletonList(""));
        Deferred promise = mHlGssVideoManager.updateState(gssStateCommand);
        promise.addBlocks(o -> {
            Timber.d("released lock");
            synchronized (mLockSync) {
                switch (mPanZoomLockState) { // don't nullify locks that were acquired after coming here to release the current lock.
                    case RELEASING_LOCK:
                        setLockState(PhotoLockType.PAN_ZOOM, LockState.NO_LOCK);
                        break;
                }
                switch (mTelestrationLockState) {
                    case RELEASING_LOCK:
                        setLockState(PhotoLockType.TELESTRATION, LockState.NO_LOCK);
                        break;
                }
            }
            return null;
        }, e -> {
            // Failure ends like success: states still RELEASING_LOCK go to NO_LOCK, and this
            // handler returns false instead of rethrowing as acquireLock does.
            Timber.e(e, "failed to release lock");
            synchronized (mLockSync) {
                switch (mPanZoomLockState) { // don't nullify locks that were acquired after coming here to release the current lock.
                    case RELEASING_LOCK:
                        setLockState(PhotoLockType.PAN_ZOOM, LockState.NO_LOCK);
                        break;
                }
                switch (mTelestrationLockState) {
                    case RELEASING_LOCK:
                        setLockState(PhotoLockType.TELESTRATION, LockState.NO_LOCK);
                        break;
                }
            }
            return false;
        });
        return promise;
    }

}
