/*
 * Turns touch gestures on the call view into telestration drawables (curve, arrow or push pin,
 * each in a flat or an AR form) and records every creation and edit as a path-keyed change on a
 * TelestrationLockSession, or streams it through the telestration communicator. Callers feed
 * points with addHoldingPoints and then pass events to onTouchEvent. The first ACTION_MOVE with no
 * current drawable calls getNewTelestration, which chooses a creator from the selected tool, the
 * AR flag and the local role, and seeds the drawable from the held points. Later moves are
 * throttled and then applied locally, recorded or relayed. ACTION_UP finishes the drawable and
 * resets the shared per-gesture state through onTelestrationActionUp.
 */
package com.renvevex.lime.hlsdk.views;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.events.TelestrationToggledEvent;
import com.renvevex.lime.hlsdk.models.gss.locks.LockSession;
import com.renvevex.lime.hlsdk.models.gss.locks.TelestrationLockSession;
import com.renvevex.lime.hlsdk.models.renderer.telestration.ARTelestrationDrawableArrow;
import com.renvevex.lime.hlsdk.models.renderer.telestration.ARTelestrationDrawableCurve;
import com.renvevex.lime.hlsdk.models.renderer.telestration.ARTelestrationDrawablePushPin;
import com.renvevex.lime.hlsdk.models.renderer.telestration.ControlPoint;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationDrawable;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationDrawableArrow;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationDrawableCurve;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationDrawablePushPin;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationQueue;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationUtil;

import java.util.ArrayList;
import java.util.Stack;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

/**
 * Keeps one in-progress drawable at a time in mCurrentTelestration and mCurrentUid; both stay null
 * between gestures. The enabled flag is read by callers through isEnabled, and the touch handling
 * below does not check it.
 */
public class TelestrationGestureHandler extends InCallGestureHandler<TelestrationLockSession> {


    private boolean isReleasingLock = false;
    private boolean enabled = true;

    /**
     * The uid of the drawable being drawn. It is pushed onto mUndoCache when a flat drawable
     * finishes, and it is reset to null by setup, undo, clear-all and onTelestrationActionUp.
     */
    private String mCurrentUid = null;
    /**
     * A null value means the next ACTION_MOVE creates a new drawable through getNewTelestration.
     * Any non-null value routes the move into the branch for its concrete type.
     */
    private TelestrationDrawable mCurrentTelestration = null;
    private static final int TIME_THRESHOLD = 300;

    /**
     * The elapsed-realtime time of the last accepted move, which the throttle checks subtract from
     * now. The AR arrow and AR pin creators set it to -1, so the first move after creation always
     * passes. The flat creators set it to the current time, so a move within the threshold is
     * dropped.
     */
    private long mLastTouchTime = SystemClock.elapsedRealtime();
    private long mFirstTouchTime = SystemClock.elapsedRealtime();

    /**
     * The minimum gap in milliseconds between accepted curve points. It starts at 10, grows by 10
     * with each accepted point up to 100, and each curve creator resets it to 10. For example,
     * after nine accepted points it is 100 and stops growing.
     */
    private int mCurveTouchPeriod = 10;
    /**
     * Holds points from pointForGesture measured against the screen rect, which the flat drawables
     * use. arHoldingPoints keeps the raw view x and y of the same events for the AR drawables.
     * getNewTelestration empties both lists once a drawable has been seeded from them.
     */
    private ArrayList<PointF> mHoldingPoints = new ArrayList<>();
    private ArrayList<PointF> arHoldingPoints = new ArrayList<>();
    // Set while a non-receiver relays a live (not frozen) AR telestration through GSS.
    private boolean isLiveArTelestrationFromNonReceiver = false;
    /**
     * A stack of uids for finished flat drawables. AR drawables are never pushed here.
     * undoTelestration goes through HLGssVideoManager and does not pop this stack, while
     * clearAllTelestrations empties it.
     */
    private Stack<String> mUndoCache = null;
    private TelestrationTool mSelectedDrawTool = TelestrationTool.PEN;
    private TelestrationColor mSelectedDrawColor = TelestrationColor.RED;

    private GestureState gestureState = GestureState.UNKNOWN;

    public TelestrationGestureHandler() {

        mUndoCache = new Stack<>();
    }

    private enum GestureState {
        START, CONTINUE, END, UNKNOWN
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setTool(TelestrationTool tool) {
        // Selecting the current tool again toggles telestration on or off.
        if (mSelectedDrawTool == tool) {
            handleTelestrationEnabledEvent(new TelestrationToggledEvent());
        } else {
            // Picking a different tool always enables telestration, even when it was off. Only a
            // repeat pick of the same tool toggles the flag.
            mSelectedDrawTool = tool;
            enabled = true;
        }
    }

    public void disable() {
        enabled = false;
    }

    public void enable() {
        enabled = true;
    }

    public TelestrationTool getTool() {
        return mSelectedDrawTool;
    }

    public void setColor(TelestrationColor color) {
        mSelectedDrawColor = color;
    }

    public TelestrationColor getColor() {
        return mSelectedDrawColor;
    }

    /**
     * Unlike setTool, this sets both values directly and never changes or toggles the enabled
     * flag.
     */
    public void setToolAndColor(TelestrationTool tool, TelestrationColor color) {
        mSelectedDrawTool = tool;
        mSelectedDrawColor = color;
    }

    /**
     * Sets the color of an existing telestration
     *
     * @param objectId        id of the object to be changed
     * @param selectedHexColor hex color code
     * @param session         current telestration session
     */
    public void updateColor(String objectId, String selectedHexColor, TelestrationLockSession session) {
        // Updates the local drawable first and then queues the change at the path
        // telestration/<type>/<uid>/color. The change uses UPDATE with OperationType.REPLACE,
        // while creations and point appends use ADD.
        TelestrationDrawable drawable = getTelestrationModel().getDrawable(objectId);
        drawable.setColorHex(selectedHexColor);

        ArrayList<Object> updates = new ArrayList<>();
        updates.add(selectedHexColor);
        session.addChange("telestration/" + drawable.getDrawableType() + "/" + drawable.getUid() + "/color",
                StateOperation.UPDATE, updates, TelestrationQueue.OperationType.REPLACE);
    }

    /**
     * Drops the undo stack, the model's drawables and the in-progress references before asking the
     * video manager to clear telestrations on its side.
     */
    public void clearAllTelestrations() {
        mUndoCache.clear();
        getTelestrationModel().clear();
        mCurrentUid = null;
        mCurrentTelestration = null;
        mFirstTouchTime = SystemClock.elapsedRealtime();
        HLGssVideoManager.getInstance().telestrationClearAll();
    }

    /**
     * Only abandons the in-progress drawable locally. The undo itself is delegated to the video
     * manager, and mUndoCache is left as it is.
     */
    public void undoTelestration() {
        mCurrentUid = null;
        mCurrentTelestration = null;
        mFirstTouchTime = SystemClock.elapsedRealtime();
        HLGssVideoManager.getInstance().telestrationUndo();
    }

    public boolean hasTelestration() {
        return getTelestrationModel().hasTelestration();
    }

    /**
     * The isRegistered guard matters because EventBus throws when the same subscriber registers
     * twice. Calling this repeatedly is therefore harmless.
     */
    void registerForEvents() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    void unregisterForEvents() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Each toggle event flips the flag, whether it is posted on the EventBus or comes from setTool
     * re-selecting the current tool. Two toggles cancel each other out.
     */
    @Subscribe
    public void handleTelestrationEnabledEvent(TelestrationToggledEvent telestrationToggledEvent) {
        enabled = !enabled;
    }

    /**
     * Setup the TelestrationGestureHandler
     */
    public void setup() {
        mCurrentUid = null;
        mCurrentTelestration = null;
    }

    /**
     * Add points that will be used in the next telestration.
     *
     * @param motionEvent Motion Event to register points from
     */
    public void addHoldingPoints(MotionEvent motionEvent, Rect screenRect) {
        // Stores the same touch twice: once as the point derived for the screen rect, for flat
        // drawables, and once as raw view coordinates, for AR drawables.
        PointF pt = pointForGesture(motionEvent, new RectF(screenRect.left, screenRect.top, screenRect.right, screenRect.bottom));
        mHoldingPoints.add(pt);
        Timber.d(">>>>andrsdk-342 add point 1");
        arHoldingPoints.add(new PointF(motionEvent.getX(), motionEvent.getY()));
    }

    public void clearHoldingPoints() {
        mHoldingPoints.clear();
        arHoldingPoints.clear();
    }

    /**
     * Handle a Touch event to start a telestration.
     *
     * @param motionEvent Event sent to the telestration layer
     * @return True if the event is going to be used for telestration, otherwise false
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent, Rect screenRect, TelestrationLockSession telestrationSession) {
        // Returns true only when the event was used. Throttled moves, moves on a drawable of an
        // unhandled type, and ACTION_CANCEL return false. ACTION_UP returns true only when a
        // drawable was in progress.
        RectF screenRectF = new RectF(screenRect.left, screenRect.top, screenRect.right, screenRect.bottom);

        boolean isTouched = false;
        PointF pt = pointForGesture(motionEvent, screenRectF);
        motionEvent.getPointerId(motionEvent.getActionIndex());
        HLGssVideoManager gssManager = HLGssVideoManager.getInstance();

        // The switch compares the unmasked getAction value. Only MOVE, UP and CANCEL are handled,
        // and ACTION_DOWN falls through with no effect, so a drawable is created lazily on the
        // first move from points already held.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                // Proceeds when there is no drawable yet, when the current one reports that it is
                // initialized, or when a live AR drawable from a non-receiver is being relayed,
                // which bypasses the initialized check. If the condition fails, the event is still
                // reported as used but nothing is changed.
                if (mCurrentTelestration == null || mCurrentTelestration.isInitialized() ||
                        isLiveArTelestrationFromNonReceiver) {
                    long now = SystemClock.elapsedRealtime();
                    // getNewTelestration also clears the held points, so they seed only this one
                    // drawable.
                    if (mCurrentTelestration == null) {
                        getNewTelestration(mSelectedDrawTool, screenRectF, telestrationSession);
                    }
                    // Make sure certain Threshold is hit.
                    if (mCurrentTelestration instanceof TelestrationDrawableCurve) {
                        // A break here leaves the whole switch, so a throttled move returns false
                        // and does not update mLastTouchTime.
                        if (now - mLastTouchTime <= mCurveTouchPeriod) {
                            break;
                        }
                        // A flat curve point is added locally and also appended to the session
                        // under the /points path.
                        ArrayList<PointF> pts = new ArrayList<>();
                        pts.add(pt);
                        ((TelestrationDrawableCurve) mCurrentTelestration).addPoints(pts);
                        sendAddPointsMessage(pts, telestrationSession);
                        mLastTouchTime = now;
                        // Gradually get less responsive.
                        if (mCurveTouchPeriod < 100) {
                            // Each accepted point lengthens the next required gap by 10 ms, up to
                            // 100 ms. This thins out long strokes.
                            mCurveTouchPeriod += 10;
                        }
                    } else if (mCurrentTelestration instanceof TelestrationDrawableArrow) {
                        // Arrows and pins use a fixed 100 ms throttle instead of the growing curve
                        // period.
                        if (now - mLastTouchTime <= 100L) {
                            break;
                        }

                        ((TelestrationDrawableArrow) mCurrentTelestration).setEndPosition(pt);
                        sendSetEndPointMessage(pt, telestrationSession);
                        mLastTouchTime = now;
                    } else if (mCurrentTelestration instanceof TelestrationDrawablePushPin) {
                        if (now - mLastTouchTime <= 100L) {
                            break;
                        }

                        ((TelestrationDrawablePushPin) mCurrentTelestration).setPoint(pt);
                        sendSetPositionMessage(pt, telestrationSession);
                        mLastTouchTime = now;
                    }else if (mCurrentTelestration instanceof ARTelestrationDrawableCurve){
                        // The AR curve uses the same growing period as the flat curve. In its
                        // three branches below, the receiver and a frozen non-receiver add the raw
                        // point to the local drawable. Otherwise the point is only relayed as an
                        // image point and is not added locally.
                        if (now - mLastTouchTime <= mCurveTouchPeriod) {
                            break;
                        }


                        // A receiver draws AR points directly on its own drawable.
                        if (gssManager.getLocalRoleType() == RoleType.RECEIVER) {
                            ArrayList<PointF> pts = new ArrayList<>();
                            pts.add(new PointF(motionEvent.getX(), motionEvent.getY()));
                            ((ARTelestrationDrawableCurve) mCurrentTelestration).addPoints(pts);

                        } else if (gssManager.isFrozen()) {
                            ArrayList<PointF> pts = new ArrayList<>();
                            pts.add(new PointF(motionEvent.getX(), motionEvent.getY()));
                            ((ARTelestrationDrawableCurve) mCurrentTelestration).addPoints(pts);
                         }else {
                            // The live non-receiver path sends the point through the communicator
                            // and does not add it to mCurrentTelestration.
                            sendImagePointWithGssRelayStream(new PointF(motionEvent.getX(), motionEvent.getY()), new RectF(screenRect.left, screenRect.top, screenRect.right, screenRect.bottom),
                                    gssManager, mCurrentTelestration);
                        }

                        mLastTouchTime = now;
                        // The growing throttle applies to AR curves too. The creators reset it to
                        // 10 for each new curve.
                        if (mCurveTouchPeriod < 100) {
                            mCurveTouchPeriod += 10;
                        }
                    } else if (mCurrentTelestration instanceof ARTelestrationDrawableArrow){
                        // The AR arrow uses the fixed 100 ms throttle. Its branches below follow
                        // the same receiver, frozen and live split as the AR curve.
                        if (now - mLastTouchTime <= 100L) {
                            break;
                        }

                        // Each accepted point is passed to addPoint together with the screen rect.
                        if (gssManager.getLocalRoleType() == RoleType.RECEIVER) {
                            ((ARTelestrationDrawableArrow) mCurrentTelestration).addPoint(
                                    new PointF(motionEvent.getX(), motionEvent.getY()), new RectF(screenRect.left, screenRect.top, screenRect.right, screenRect.bottom));
                        } else if (HLGssVideoManager.getInstance().isFrozen()) {
                            // If frozen, apply points locally instead of sending them through GSS
                            ((ARTelestrationDrawableArrow) mCurrentTelestration).addPoint(
                                    new PointF(motionEvent.getX(), motionEvent.getY()), new RectF(screenRect.left, screenRect.top, screenRect.right, screenRect.bottom));
                        } else {
                            // If not frozen, send image points through GSS
                            sendImagePointWithGssRelayStream(new PointF(motionEvent.getX(), motionEvent.getY()), new RectF(screenRect.left, screenRect.top, screenRect.right, screenRect.bottom),
                                    gssManager, mCurrentTelestration);
                        }
                        mLastTouchTime = now;
                    }else if (mCurrentTelestration instanceof ARTelestrationDrawablePushPin) {
                        // The AR pin uses the fixed 100 ms throttle. A move replaces the pin's
                        // position instead of adding a point.
                        if (now - mLastTouchTime <= 100L) {
                            break;
                        }

                        if (gssManager.getLocalRoleType() == RoleType.RECEIVER) {
                            ((ARTelestrationDrawablePushPin) mCurrentTelestration).updatePosition(
                                    new PointF(motionEvent.getX(), motionEvent.getY()), new RectF(screenRect.left, screenRect.top, screenRect.right, screenRect.bottom));
                        } else if (HLGssVideoManager.getInstance().isFrozen()) {
                            // If frozen, apply points locally instead of sending them through GSS
                            ((ARTelestrationDrawablePushPin) mCurrentTelestration).updatePosition(
                                    new PointF(motionEvent.getX(), motionEvent.getY()), new RectF(screenRect.left, screenRect.top, screenRect.right, screenRect.bottom));
                        } else {
                            // If not frozen, send image points through GSS
                            sendImagePointWithGssRelayStream(new PointF(motionEvent.getX(), motionEvent.getY()), new RectF(screenRect.left, screenRect.top, screenRect.right, screenRect.bottom),
                                    gssManager, mCurrentTelestration);
                        }
                        mLastTouchTime = now;
                    } else {
                        // Any drawable type not matched above, including a null left by an unknown
                        // tool, ends the switch with false.
                        break;
                    }
                }
                // Also reached when the entry condition was false, so such moves count as used.
                isTouched = true;
            }
            break;
            case MotionEvent.ACTION_UP: {
                // The live-relay flag lasts for one gesture only and is cleared before anything
                // else, whichever branch follows.
                isLiveArTelestrationFromNonReceiver = false;
                // This stays true unless a frozen non-receiver finishes an AR drawable. In that
                // case the lock session is left open instead of being completed.
                boolean completeSession = true;
                // add the undo tracker and clear the cache if needed.
                if (mCurrentTelestration != null) {
                    // We did adjust something!
                    isTouched = true;
                    // Just follow the user's last action!
                    if (mCurrentTelestration instanceof TelestrationDrawableCurve) {
                        // The final touch point is applied and recorded so the stroke ends exactly
                        // where the finger lifted. The uid is then pushed for undo.
                        ArrayList<PointF> pts = new ArrayList<>();
                        pts.add(pt);
                        ((TelestrationDrawableCurve) mCurrentTelestration).addPoints(pts);
                        sendAddPointsMessage(pts, telestrationSession);
                        mUndoCache.push(mCurrentUid);
                    } else if (mCurrentTelestration instanceof TelestrationDrawableArrow) {
                        ((TelestrationDrawableArrow) mCurrentTelestration).setEndPosition(pt);
                        sendSetEndPointMessage(pt, telestrationSession);
                        mUndoCache.push(mCurrentUid);
                    } else if (mCurrentTelestration instanceof TelestrationDrawablePushPin) {
                        ((TelestrationDrawablePushPin) mCurrentTelestration).setPoint(pt);
                        sendSetPositionMessage(pt, telestrationSession);
                        mUndoCache.push(mCurrentUid);
                    } else if (mCurrentTelestration instanceof ARTelestrationDrawableCurve){
                        ARTelestrationDrawableCurve curveDrawable = (ARTelestrationDrawableCurve) mCurrentTelestration;

                        // On the receiver, the AR curve gets its last point and is handed to the
                        // model as finished.
                        if (gssManager.getLocalRoleType() == RoleType.RECEIVER) {
                            ArrayList<PointF> pts = new ArrayList<>();
                            pts.add(new PointF(motionEvent.getX(), motionEvent.getY()));
                            // add final point
                            curveDrawable.addPoints(pts);
                            getTelestrationModel().finishDrawingARTelestration(curveDrawable);
                        } else if (gssManager.isFrozen()) {
                            ArrayList<PointF> pts = new ArrayList<>();
                            pts.add(new PointF(motionEvent.getX(), motionEvent.getY()));
                            // add last point
                            curveDrawable.addPoints(pts);
                            // When frozen, the curve is marked as taking no more touch points and
                            // is only tracked locally. completeSession is set false so the session
                            // stays open.
                            curveDrawable.setFinishedReceivingNewTouchPoints(true);
                            completeSession = false;
                        } else {
                            // When live, the last point is relayed and then
                            // finishRelayingOutputStream is called for this uid, closing its
                            // relay.
                            sendImagePointWithGssRelayStream(new PointF(motionEvent.getX(), motionEvent.getY()), new RectF(screenRect.left, screenRect.top, screenRect.right, screenRect.bottom),
                                    gssManager, curveDrawable);
                            gssManager.getTelestrationCommunicator().finishRelayingOutputStream(curveDrawable.getUid());
                        }
                    } else if (mCurrentTelestration instanceof ARTelestrationDrawableArrow) {
                        ARTelestrationDrawableArrow arrowDrawable = (ARTelestrationDrawableArrow) mCurrentTelestration;

                        // The arrow follows the same three-way finish as the AR curve: the
                        // receiver finishes it in the model, a frozen non-receiver keeps it local
                        // with the session open, and a live non-receiver relays the point and
                        // closes the stream.
                        if (gssManager.getLocalRoleType() == RoleType.RECEIVER) {
                            arrowDrawable.addPoint(new PointF(motionEvent.getX(), motionEvent.getY()), new RectF(screenRect.left, screenRect.top, screenRect.right, screenRect.bottom));
                            getTelestrationModel().finishDrawingARTelestration(arrowDrawable);
                        } else if (gssManager.isFrozen()) {
                            // if frozen stop sending messages, only track locally for now
                            arrowDrawable.addPoint(new PointF(motionEvent.getX(), motionEvent.getY()), new RectF(screenRect.left, screenRect.top, screenRect.right, screenRect.bottom));
                            arrowDrawable.setFinishedReceivingNewTouchPoints(true);
                            completeSession = false;
                         } else {
                            // If not frozen, send image points through GSS
                            sendImagePointWithGssRelayStream(new PointF(motionEvent.getX(), motionEvent.getY()), new RectF(screenRect.left, screenRect.top, screenRect.right, screenRect.bottom),
                                    gssManager, arrowDrawable);
                            gssManager.getTelestrationCommunicator().finishRelayingOutputStream(arrowDrawable.getUid());
                        }

                    } else if (mCurrentTelestration instanceof ARTelestrationDrawablePushPin) {
                        ARTelestrationDrawablePushPin pinDrawable = (ARTelestrationDrawablePushPin) mCurrentTelestration;

                        // The pin finish mirrors the arrow, with updatePosition setting its final
                        // location.
                        if (gssManager.getLocalRoleType() == RoleType.RECEIVER) {
                            pinDrawable.updatePosition(new PointF(motionEvent.getX(), motionEvent.getY()), new RectF(screenRect.left, screenRect.top, screenRect.right, screenRect.bottom));
                            getTelestrationModel().finishDrawingARTelestration(pinDrawable);
                        } else if (gssManager.isFrozen()) {
                            // if frozen stop sending messages, only track locally for now
                            pinDrawable.updatePosition(new PointF(motionEvent.getX(), motionEvent.getY()), new RectF(screenRect.left, screenRect.top, screenRect.right, screenRect.bottom));
                            pinDrawable.setFinishedReceivingNewTouchPoints(true);
                            completeSession = false;
                        } else {
                            // If not frozen, send image points through GSS
                            sendImagePointWithGssRelayStream(new PointF(motionEvent.getX(), motionEvent.getY()), new RectF(screenRect.left, screenRect.top, screenRect.right, screenRect.bottom),
                                    gssManager, pinDrawable);
                            
                            gssManager.getTelestrationCommunicator().finishRelayingOutputStream(pinDrawable.getUid());
                        }
                    }
                }
                // This runs on every ACTION_UP, even when no drawable was in progress, so the held
                // points are always cleared and a non-null session is completed unless it was
                // asked to stay open.
                onTelestrationActionUp(telestrationSession, completeSession);
            }
            break;
            case MotionEvent.ACTION_CANCEL: {
                // A cancel only resets the live-relay flag. The in-progress drawable and the held
                // points are kept until the next ACTION_UP or reset.
                isLiveArTelestrationFromNonReceiver = false;
            }
            break;
        }
        return isTouched;
    }

    private void sendImagePointWithGssRelayStream(PointF touchPoint, RectF screenRect, HLGssVideoManager gssManager, TelestrationDrawable curTelestration) {
        // Wraps the raw view point in a ControlPoint. The point is converted against the screen
        // rect and the receiver's video size into a normalized image point, which is then sent
        // under the drawable's uid.
        ControlPoint controlPoint = new ControlPoint(touchPoint);
        TelestrationUtil.convertScreenPointToNormalizedImagePoint(controlPoint, screenRect, TelestrationUtil.getReceiverVideoSize(gssManager));
        gssManager.getTelestrationCommunicator().sendImagePoints(curTelestration.getUid(), controlPoint.getImagePoint());
    }

    // When we finish a telestration we shall do these steps.
    void onTelestrationActionUp(LockSession telestrationSession, boolean isTouched) {
        // Complete the session only when requested
        if (telestrationSession != null && isTouched) {
            telestrationSession.complete();
        }
        clearHoldingPoints();
        mCurrentUid = null;
        mCurrentTelestration = null;
    }

    /**
     * Get a new Telestration based on the Telestration Tool. This will set the model's Telestration.
     *
     * @param tool The telestration tool.
     */
    private void getNewTelestration(TelestrationTool tool, RectF screenRect, TelestrationLockSession telestrationSession) {
        HLGssVideoManager gssManager = HLGssVideoManager.getInstance();
        final boolean arEnabled = gssManager.isArTelestrationEnabled();
        final RoleType role = gssManager.getLocalRoleType();

        switch (tool) {
            case PEN:
                if (arEnabled) {
                    if (role == RoleType.RECEIVER) {
                        createLocalARCurve(telestrationSession);
                    } else {
                        createRemoteARCurve(screenRect, telestrationSession);
                    }
                } else {
                    createCurve(telestrationSession);
                }
                break;
            case PIN:
                if (arEnabled) {
                    if (role == RoleType.RECEIVER) {
                        createLocalARPushPin(screenRect, telestrationSession);
                    } else {
                        createRemoteARPushPin(screenRect, telestrationSession);
                    }
                } else {
                    createPushPin(telestrationSession);
                }
                break;
            case ARROW:
                if (arEnabled) {
                    if (role == RoleType.RECEIVER) {
                        createLocalARArrow(screenRect, telestrationSession);
                    } else {
                        createRemoteARArrow(screenRect, telestrationSession);
                    }
                } else {
                    createArrow(telestrationSession);
                }
                break;
            default:
                break;
        }
        // Emptying the held points after creation means every later point must come from move
        // events.
        clearHoldingPoints();
    }

    /**
     * Creates the pin through the model and records a CREATE change whose payload holds only the
     * color. The position comes from the last raw held point, if there is one.
     */
    private void createLocalARPushPin(RectF screenRect, TelestrationLockSession telestrationSession) {
        mCurrentTelestration =  getTelestrationModel().newLocalARPushPin(mSelectedDrawColor.colorString, telestrationSession);
        ArrayList<Object> updates = new ArrayList<>();
        updates.add(mCurrentTelestration.getHexColor());
        telestrationSession.addChange("telestration/" + mCurrentTelestration.getDrawableType() + "/" + mCurrentTelestration.getUid(),
                StateOperation.CREATE, updates, TelestrationQueue.OperationType.ADD);
        if (arHoldingPoints.size() > 0) {
            ((ARTelestrationDrawablePushPin) mCurrentTelestration).updatePosition(
                    arHoldingPoints.get(arHoldingPoints.size()-1), screenRect);
        }

        mCurrentUid = mCurrentTelestration.getUid();
        // Setting -1 guarantees that the first move passes the 100 ms check against the positive
        // elapsed-realtime clock.
        mLastTouchTime = -1;
    }

    private void createRemoteARPushPin(RectF screenRect, TelestrationLockSession telestrationSession) {
        // When frozen, the pin is created through the model and recorded as a CREATE change. When
        // live, it is built directly with the local participant id and is neither added to the
        // model nor recorded here.
        if (HLGssVideoManager.getInstance().isFrozen()) {
            // If frozen, create it through the model and record it in the session.
            mCurrentTelestration =  getTelestrationModel().newRemoteARPushPin(mSelectedDrawColor.colorString, telestrationSession);
            ArrayList<Object> updates = new ArrayList<>();
            updates.add(mCurrentTelestration.getHexColor());
            telestrationSession.addChange("telestration/" + mCurrentTelestration.getDrawableType() + "/" + mCurrentTelestration.getUid(),
                    StateOperation.CREATE, updates, TelestrationQueue.OperationType.ADD);
        } else {
            mCurrentTelestration = new ARTelestrationDrawablePushPin(
                    HLGssVideoManager.getInstance().getLocalParticipant().getParticipantId(),
                    null, 1.0f, mSelectedDrawColor.colorString, null);
            // Marks this gesture as a live relay so moves bypass the initialized check in
            // onTouchEvent.
            isLiveArTelestrationFromNonReceiver = true;
        }

        mCurrentUid = mCurrentTelestration.getUid();
        mLastTouchTime = -1;

        // Announces the uid and color to the telestration communicator in both the frozen and the
        // live case.
        HLGssVideoManager.getInstance().getTelestrationCommunicator()
                .relayARPushPinImagePoints(mCurrentTelestration.getUid(), mSelectedDrawColor.colorString);

        if (arHoldingPoints.size() > 0) {
            // When frozen, the last held point positions the pin locally; when live, it is relayed
            // as an image point.
            if (HLGssVideoManager.getInstance().isFrozen()) {
                // If frozen, apply the point locally
                ((ARTelestrationDrawablePushPin) mCurrentTelestration).updatePosition(
                        arHoldingPoints.get(arHoldingPoints.size()-1), screenRect);
            } else {
                // If not frozen, send image points through GSS
                sendImagePointWithGssRelayStream(arHoldingPoints.get(arHoldingPoints.size()-1),
                        screenRect, HLGssVideoManager.getInstance(), mCurrentTelestration);
            }
        }
    }

    private void createPushPin(TelestrationLockSession telestrationSession) {
        ArrayList<Object> updates = new ArrayList<>();
        // Uses the last held point, so at least one point must be held before the first move. An
        // empty list makes get throw IndexOutOfBoundsException.
        PointF pt = mHoldingPoints.get(mHoldingPoints.size() - 1);
        mCurrentTelestration =  getTelestrationModel().newPushPin(pt, mSelectedDrawColor.colorString);
        // The CREATE payload is the position as a two-element Double array, followed by the hex
        // color.
        updates.add(new Double[]{(double) pt.x, (double) pt.y});
        updates.add(mCurrentTelestration.getHexColor());
        telestrationSession.addChange("telestration/" + mCurrentTelestration.getDrawableType() + "/" + mCurrentTelestration.getUid(),
                StateOperation.CREATE, updates, TelestrationQueue.OperationType.ADD);

        mCurrentUid = mCurrentTelestration.getUid();
        // Using the current time means a move within 100 ms of creation is throttled.
        mLastTouchTime = SystemClock.elapsedRealtime();
    }

    private void createLocalARArrow(RectF screenRect, TelestrationLockSession telestrationSession) {
        // Creates the arrow through the model and records a CREATE change with only the color. The
        // first and last held raw points become its first points.
        mCurrentTelestration =  getTelestrationModel().newLocalARArrow(mSelectedDrawColor.colorString, telestrationSession);

        ArrayList<Object> updates = new ArrayList<>();
        updates.add(mCurrentTelestration.getHexColor());
        telestrationSession.addChange("telestration/" + mCurrentTelestration.getDrawableType() + "/" + mCurrentTelestration.getUid(),
                StateOperation.CREATE, updates, TelestrationQueue.OperationType.ADD);

        if (arHoldingPoints.size() > 0) {
            ((ARTelestrationDrawableArrow) mCurrentTelestration).addPoint(arHoldingPoints.get(0), screenRect);
        }
        // The second addPoint runs only with two or more held points. With a single point, only
        // the start is added.
        if (arHoldingPoints.size() > 1) {
            ((ARTelestrationDrawableArrow) mCurrentTelestration).addPoint(arHoldingPoints.get(arHoldingPoints.size()-1), screenRect);
        }

        mCurrentUid = mCurrentTelestration.getUid();
        mLastTouchTime = -1;
    }

    private void createRemoteARArrow(RectF screenRect, TelestrationLockSession telestrationSession) {
        // Creation follows the same frozen-versus-live split as createRemoteARPushPin.
        if (HLGssVideoManager.getInstance().isFrozen()) {
            // If frozen, create it through the model and record it in the session.
            mCurrentTelestration =  getTelestrationModel().newRemoteARArrow(mSelectedDrawColor.colorString, telestrationSession);

            ArrayList<Object> updates = new ArrayList<>();
            updates.add(mCurrentTelestration.getHexColor());

            telestrationSession.addChange("telestration/" + mCurrentTelestration.getDrawableType() + "/" + mCurrentTelestration.getUid(),
                    StateOperation.CREATE, updates, TelestrationQueue.OperationType.ADD);
        } else {
            mCurrentTelestration = new ARTelestrationDrawableArrow(
                    HLGssVideoManager.getInstance().getLocalParticipant().getParticipantId(),
                    null, 1.0f, mSelectedDrawColor.colorString, null);
            // Sets the live-relay flag used by onTouchEvent.
            isLiveArTelestrationFromNonReceiver = true;
        }

        mCurrentUid = mCurrentTelestration.getUid();
        mLastTouchTime = -1;

        // Opens the arrow relay for this uid and color before any points are sent.
        HLGssVideoManager.getInstance().getTelestrationCommunicator()
                .relayARArrowImagePoints(mCurrentTelestration.getUid(), mSelectedDrawColor.colorString);

        // Feeds the first and last held points, applying them locally when frozen and relaying
        // them as image points when live.
        if (HLGssVideoManager.getInstance().isFrozen()) {
            // If frozen, apply the points locally
            if (arHoldingPoints.size() > 0) {
                ((ARTelestrationDrawableArrow) mCurrentTelestration).addPoint(arHoldingPoints.get(0), screenRect);
            }
            if (arHoldingPoints.size() > 1) {
                ((ARTelestrationDrawableArrow) mCurrentTelestration).addPoint(arHoldingPoints.get(arHoldingPoints.size()-1), screenRect);
            }
        } else {
            // If not frozen, send image points through GSS
            if (arHoldingPoints.size() > 0) {
                sendImagePointWithGssRelayStream(arHoldingPoints.get(0),
                        screenRect, HLGssVideoManager.getInstance(), mCurrentTelestration);
            }
            if (arHoldingPoints.size() > 1) {
                sendImagePointWithGssRelayStream(arHoldingPoints.get(arHoldingPoints.size()-1),
                        screenRect, HLGssVideoManager.getInstance(), mCurrentTelestration);
            }
        }
    }

    private void createArrow(TelestrationLockSession telestrationSession) {
        ArrayList<Object> updates = new ArrayList<>();
        // Requires at least one held point. With exactly one, the start and end are the same
        // point.
        PointF startPt = mHoldingPoints.get(0);
        PointF endPt = mHoldingPoints.get(mHoldingPoints.size() - 1);
        mCurrentTelestration =  getTelestrationModel().newArrow(startPt, endPt, mSelectedDrawColor.colorString);
        Double[] start = new Double[]{(double) startPt.x, (double) startPt.y};
        Double[] end = new Double[]{(double) endPt.x, (double) endPt.y};
        // The CREATE payload order is the start [x, y], then the end [x, y], then the hex color.
        updates.add(start);
        updates.add(end);
        updates.add(mCurrentTelestration.getHexColor());
        telestrationSession.addChange("telestration/" + mCurrentTelestration.getDrawableType() + "/" + mCurrentTelestration.getUid(),
                StateOperation.CREATE, updates, TelestrationQueue.OperationType.ADD);

        mCurrentUid = mCurrentTelestration.getUid();
        mLastTouchTime = SystemClock.elapsedRealtime();
    }

    private void createLocalARCurve(TelestrationLockSession telestrationSession) {
        ArrayList<Object> updates = new ArrayList<>();
        // The copy is taken before the model call, so the drawable gets its own list rather than
        // arHoldingPoints, which getNewTelestration empties right after.
        ArrayList<PointF> pts = new ArrayList<>(arHoldingPoints);
        mCurrentTelestration = getTelestrationModel().newLocalARCurve(mSelectedDrawColor.colorString, telestrationSession);

        updates.add(mCurrentTelestration.getHexColor());
        // The CREATE payload holds only the color. The seeded points are added directly to the
        // drawable and are not recorded.
        telestrationSession.addChange("telestration/" + mCurrentTelestration.getDrawableType() + "/" + mCurrentTelestration.getUid(),
                StateOperation.CREATE, updates, TelestrationQueue.OperationType.ADD);

        ((ARTelestrationDrawableCurve) mCurrentTelestration).addPoints(pts);

        mCurrentUid = mCurrentTelestration.getUid();
        mLastTouchTime = SystemClock.elapsedRealtime();
        // Resets the curve throttle so each stroke starts at the 10 ms gap.
        mCurveTouchPeriod = 10;
    }

    private void createRemoteARCurve(RectF screenRect, TelestrationLockSession telestrationSession) {
        // Frozen creation goes through the model with a CREATE change. Live creation builds the
        // curve directly and sets the live-relay flag.
        if (HLGssVideoManager.getInstance().isFrozen()) {
            // If frozen, create it through the model and record it in the session.
            ArrayList<Object> updates = new ArrayList<>();
            Timber.d(">>>>andrsdk-342 add point2");
            mCurrentTelestration = getTelestrationModel().newRemoteARCurve(mSelectedDrawColor.colorString, telestrationSession);
            updates.add(mCurrentTelestration.getHexColor());
            telestrationSession.addChange("telestration/" + mCurrentTelestration.getDrawableType() + "/" + mCurrentTelestration.getUid(),
                    StateOperation.CREATE, updates, TelestrationQueue.OperationType.ADD);
        } else {
            mCurrentTelestration =  new ARTelestrationDrawableCurve(
                    HLGssVideoManager.getInstance().getLocalParticipant().getParticipantId(),
                    null, 1.0f, mSelectedDrawColor.colorString);
            isLiveArTelestrationFromNonReceiver = true;
        }

        mCurrentUid = mCurrentTelestration.getUid();
        mLastTouchTime = SystemClock.elapsedRealtime();
        mCurveTouchPeriod = 10;

        // Opens the curve relay for the uid and color before any held points are relayed.
        HLGssVideoManager.getInstance().getTelestrationCommunicator()
                .relayARCurveImagePoints(mCurrentTelestration.getUid(), mSelectedDrawColor.colorString);

        // When frozen, all held points are added at once to the local curve. When live, each held
        // point is relayed separately, in order.
        if (HLGssVideoManager.getInstance().isFrozen()) {
            // If frozen, apply the points locally
            ArrayList<PointF> pts = new ArrayList<>(arHoldingPoints);
            ((ARTelestrationDrawableCurve) mCurrentTelestration).addPoints(pts);
        } else {
            // If not frozen, send image points through GSS
            for(PointF pt : arHoldingPoints) {
                sendImagePointWithGssRelayStream(pt, screenRect,
                        HLGssVideoManager.getInstance(), mCurrentTelestration);
            }
        }
    }

    private void createCurve(TelestrationLockSession telestrationSession) {
        ArrayList<Object> updates = new ArrayList<>();
        ArrayList<PointF> pts = new ArrayList<>(mHoldingPoints);
        // The flat curve is seeded with every held point, and its CREATE payload carries them as
        // an array of [x, y] pairs followed by the color.
        mCurrentTelestration = getTelestrationModel().newCurve(pts, mSelectedDrawColor.colorString);

        updates.add(getListFromPointsArray(pts));
        updates.add(mCurrentTelestration.getHexColor());
        telestrationSession.addChange("telestration/" + mCurrentTelestration.getDrawableType() + "/" + mCurrentTelestration.getUid(),
                StateOperation.CREATE, updates, TelestrationQueue.OperationType.ADD);

        mCurrentUid = mCurrentTelestration.getUid();
        mLastTouchTime = SystemClock.elapsedRealtime();
        // Each new flat curve restarts the growing throttle at 10 ms.
        mCurveTouchPeriod = 10;
    }

    /**
     * Appends the given points under the /points path of the current drawable, using APPEND with
     * ADD. mCurrentTelestration must be non-null when this is called.
     */
    private synchronized void sendAddPointsMessage(ArrayList<PointF> pts, TelestrationLockSession telestrationSession) {
        Object[] pArray = getListFromPointsArray(pts);
        ArrayList<Object> updates = new ArrayList<>();
        updates.add(pArray);
        telestrationSession.addChange("telestration/" + mCurrentTelestration.getDrawableType() + "/" + mCurrentTelestration.getUid() + "/points",
                StateOperation.APPEND, updates, TelestrationQueue.OperationType.ADD);
    }

    /**
     * Replaces the pin position under /position with a single [x, y] Double pair, using UPDATE
     * with REPLACE.
     */
    private synchronized void sendSetPositionMessage(PointF pt, TelestrationLockSession telestrationSession) {
        Double[] p = new Double[]{(double) pt.x, (double) pt.y};
        ArrayList<Object> updates = new ArrayList<>();
        updates.add(p);
        telestrationSession.addChange("telestration/" + mCurrentTelestration.getDrawableType() + "/" + mCurrentTelestration.getUid() + "/position",
                StateOperation.UPDATE, updates, TelestrationQueue.OperationType.REPLACE);
    }

    /**
     * Replaces the arrow end point under /end in the same UPDATE and REPLACE form as the position
     * change.
     */
    private synchronized void sendSetEndPointMessage(PointF pt, TelestrationLockSession telestrationSession) {
        Double[] p = new Double[]{(double) pt.x, (double) pt.y};
        ArrayList<Object> updates = new ArrayList<>();
        updates.add(p);
        telestrationSession.addChange("telestration/" + mCurrentTelestration.getDrawableType() + "/" + mCurrentTelestration.getUid() + "/end",
                StateOperation.UPDATE, updates, TelestrationQueue.OperationType.REPLACE);
    }

    /**
     * Get an array of [x, y] pairs from a list of Points
     *
     * @param points The list of Points to convert.
     * @return the Object array of coordinate pairs
     */
    private Object[] getListFromPointsArray(ArrayList<PointF> points) {
        // Widens each float coordinate to a boxed Double inside its own Object array. For example,
        // the points (0.25, 0.5) and (0.75, 1.0) give [[0.25, 0.5], [0.75, 1.0]], and an empty
        // list gives an empty array.
        Object[] pArray = new Object[points.size()];
        for (int i = 0; i < points.size(); i++) {
            pArray[i] = new Object[]{(double) points.get(i).x, (double) points.get(i).y};
        }
        return pArray;
    }

    public void tearDown() {

    }
}
