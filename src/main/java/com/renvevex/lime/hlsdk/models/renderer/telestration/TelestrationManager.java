/*
 * Keeps one process-wide manager that owns the telestration model and the depth manager, and that
 * brings the local drawables into line with the shared session state. Lifecycle and render calls
 * are passed straight on to the model, and almost every public method synchronizes on the manager,
 * so a redraw, a reset and a render never overlap. redraw works through one drawable kind at a
 * time. It creates or updates each state item that passes the owner filter and records its id,
 * then removes the local drawables of that kind that were not recorded. The model is asked to
 * refresh only when something changed.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.PointF;
import android.graphics.Rect;

import com.renvevex.libballyhooj.gss.models.ARArrow;
import com.renvevex.libballyhooj.gss.models.ARCurve;
import com.renvevex.libballyhooj.gss.models.ARPushPin;
import com.renvevex.libballyhooj.gss.models.Arrow;
import com.renvevex.libballyhooj.gss.models.Curve;
import com.renvevex.libballyhooj.gss.models.Ownable;
import com.renvevex.libballyhooj.gss.models.PushPin;
import com.renvevex.libballyhooj.gss.models.Telestration;
import com.renvevex.libballyhooj.gss.models.state.DocSharingModes;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import java8.util.Optional;
import java8.util.function.Predicate;

import timber.log.Timber;

public class TelestrationManager {

    ////////////////////////////
    // FIELDS
    ////////////////////////////

    // class members

    private static TelestrationManager sInstance;

    // core

    private TelestrationModel mTelestrationModel;
    /**
     * Turns the z-index of a state item into the GL depth given to drawables through getGLZIndex;
     * setup resets it before anything is drawn.
     */
    private TelestrationDepthManager mDepthManager;




    ////////////////////////////
    // CONSTRUCTION
    ////////////////////////////

    private TelestrationManager()
    {
        // Both collaborators are created once here and live as long as the single instance does.
        mDepthManager = new TelestrationDepthManager();
        mTelestrationModel = new TelestrationModel();
    }

    /**
     * The lock is on the class, so two threads that call this first cannot build two instances;
     * the manager is created lazily on the first call.
     */
    public static synchronized TelestrationManager getInstance()
    {
        if(sInstance == null)
            sInstance = new TelestrationManager();

        return sInstance;
    }

    /**
     * A full rebuild. Every local drawable is cleared, then the video manager redraws from the
     * session state it currently holds.
     */
    public synchronized void reset()
    {
        // remove all drawables

        TelestrationManager.getInstance().getTelestrationModel().clear();

        // draw Telestration drawables from the current state (player view only)

        HLGssVideoManager.getInstance().drawTelestrationFromState();
    }

    /**
     * Refreshes only the given ids against the session state. An empty set returns before the
     * state is read. The kind is chosen from the local drawable, so an id with no local drawable
     * matches neither branch and is left alone.
     */
    public synchronized void reset(Set<String> ids) {
        if (ids.isEmpty()) {
            return;
        }

        Telestration telestration =
                HLGssVideoManager.getInstance().getGssSessionState().getTelestration();

        for (String id : ids) {
            TelestrationDrawable drawable = mTelestrationModel.getDrawable(id);

            if (drawable instanceof TelestrationDrawableCurve) {
                TelestrationDrawableCurve curve = mTelestrationModel.getCurve(id);
                Curve gssCurve = telestration.getCurve(id);

                if (gssCurve != null) {
                    List<PointF> points = gssCurve.getPoints();
                    // The depth goes through the depth manager, the same mapping redraw uses, so
                    // both paths give a drawable the same GL depth.
                    float depth = getDepthManager().getGLZIndex(gssCurve.getzIndex());
                    String color = gssCurve.getColor();

                    if (curve == null) {
                        // recreate the curve if it is missing locally
                        curve = mTelestrationModel.newCurve(id, points, depth, color);
                    }
                    curve.update(points, depth, color);
                } else {
                    // A curve that the state no longer holds is removed from the local model.
                    mTelestrationModel.removeCurve(id);
                }
            }
            if (drawable instanceof TelestrationDrawableArrow) {
                TelestrationDrawableArrow arrow = mTelestrationModel.getArrow(id);
                Arrow gssArrow = telestration.getArrow(id);

                if (gssArrow != null) {
                    PointF startPoint = gssArrow.getStart();
                    PointF endPoint = gssArrow.getEnd();
                    float depth = getDepthManager().getGLZIndex(gssArrow.getzIndex());
                    String color = gssArrow.getColor();

                    if (arrow == null) {
                        arrow = mTelestrationModel.newArrow(id, startPoint, endPoint, depth, color);
                    }

                    // Only the end point, depth and colour are pushed to an existing arrow; the
                    // start point is used only when the arrow is created.
                    arrow.update(endPoint, depth, color);
                } else {
                    mTelestrationModel.removeArrow(id);
                }
            }
        }
    }

    /**
     * The order matters. Depth priorities are reset before drawTelestrationFromState runs, so the
     * depths worked out while drawing start from a fresh state, and the model's textures are set
     * up before drawables are drawn into it.
     */
    public synchronized void setup()
    {
        // reset all depth priorities

        mDepthManager.reset();

        // update any existing explicit textures

        mTelestrationModel.setup();

        // draw Telestration drawables from the current state (player view only)

        HLGssVideoManager.getInstance().drawTelestrationFromState();
    }

    public synchronized void tearDown()
    {
        mTelestrationModel.tearDown();
    }

    public synchronized void pause()
    {
        mTelestrationModel.pause();
    }

    public synchronized void resume()
    {
        mTelestrationModel.resume();
    }




    ////////////////////////////
    // METHODS
    ////////////////////////////

    //////////////////////////////////////////////////
    // SPECIFIC METHODS

    synchronized
    public void render(Rect viewRect)
    {
        // render all Telestration drawables

        mTelestrationModel.render(viewRect);
    }

    /**
     * Returns the shared model without taking the manager's lock.
     */
    public TelestrationModel getTelestrationModel()
    {
        return mTelestrationModel;
    }

    public TelestrationDepthManager getDepthManager()
    {
        return mDepthManager;
    }

    /**
     * Passes the local participant's own id with redrawEverything set to true. That skips redraw's
     * early return, and both predicates then accept every item whoever owns it.
     */
    public synchronized void redrawEverything(final Telestration telestration) {
        String viewerId = HLGssVideoManager.getInstance().getLocalParticipant().getParticipantId();

        redraw(viewerId, telestration, true);
    }

    /**
     * The drawable is removed by its id alone, whatever its kind.
     */
    public synchronized void deleteTelestration(String participantId, String drawableId)
    {
        mTelestrationModel.removeDrawable(drawableId);
    }

    /**
     * When redrawEverything is false and the update comes from the viewer (instructorId equals the
     * local participant), nothing is done.
     */
    public synchronized void redraw(final String instructorId, final Telestration telestration, boolean redrawEverything) {
        Timber.d("&&& redraw before");
        boolean touched = false;

        String viewerId = HLGssVideoManager.getInstance().getLocalParticipant().getParticipantId();
        if(!redrawEverything && Objects.equals(instructorId, viewerId))
            return;

        // In navigation mode every drawable is cleared and nothing is drawn.
        if(HLGssVideoManager.getInstance().getDocSharingMode() == DocSharingModes.NAVIGATION_MODE) {
            // in navigation mode nothing is drawn, only the drawables are cleared
            TelestrationManager.getInstance().getTelestrationModel().clear();
            return;
        }

        // In a partial redraw, state items owned by the viewer are skipped, so the viewer's local
        // copies are neither recreated nor updated from the state. In a full redraw every item
        // passes.
        Predicate<Ownable> filterInstructorOwned =
                ownable -> redrawEverything || !Objects.equals(ownable.getOwner(), viewerId);

        // The same owner rule applies to removal: in a partial redraw the viewer's own local
        // drawables are never removed. For example, with state pins {A, B}, where B is owned by
        // the viewer, drawnPushPins becomes {A}. Local pins {A, B, C}, with C owned by someone
        // else, then lose C and keep B.
        Predicate<TelestrationDrawable> removeOutdatedCriteria =
                drawable -> redrawEverything || !Objects.equals(drawable.getOwner(), viewerId);

        Set<String> drawnPushPins = new HashSet<>();
        for (PushPin pushPin2D : telestration.getPushPins())
        {
            if(!filterInstructorOwned.test(pushPin2D)) {
                continue;
            }

            drawnPushPins.add(pushPin2D.getId());
            // An existing drawable is reused, otherwise one is created from the state values.
            // update is still called after creation and returns true only if the colour, position
            // or depth differs.
            TelestrationDrawablePushPin pushPinDrawable = Optional.ofNullable(mTelestrationModel.getPushPin(pushPin2D.getId()))
                    .orElseGet(() -> mTelestrationModel.newPushPin(pushPin2D.getOwner(), pushPin2D.getId(), pushPin2D.getPosition(), TelestrationManager.getInstance().getDepthManager().getGLZIndex(pushPin2D.getZIndex()), pushPin2D.getColor()));
            // update is placed before "|| touched" so it always runs; with the operands swapped,
            // short-circuiting would skip it once touched was true.
            touched = pushPinDrawable.update(pushPin2D.getPosition(), TelestrationManager.getInstance().getDepthManager().getGLZIndex(pushPin2D.getZIndex()), pushPin2D.getColor()) || touched;
        }
        // This removal runs even when the state lists no pins, so an empty list removes every
        // removable pin.
        for(TelestrationDrawablePushPin pushPin:mTelestrationModel.getPushPins()){
            //Remove pushpin from local model that is drawn by other participants and not returned by gss response.
            if(!drawnPushPins.contains(pushPin.getUid()) && removeOutdatedCriteria.test(pushPin)){
                mTelestrationModel.removePushPin(pushPin.getUid());
                touched = true;
            }
        }
        // The set is cleared because it is reused for a later pass over the same kind.
        drawnPushPins.clear();

        //ARROWS//
        Set<String> drawnArrows = new HashSet<>();
        for(Arrow arrow2D : telestration.getArrows()){
            if(!filterInstructorOwned.test(arrow2D)) {
                continue;
            }
            drawnArrows.add(arrow2D.getId());
            TelestrationDrawableArrow arrowDrawable = Optional.ofNullable(mTelestrationModel.getArrow(arrow2D.getId()))
                    .orElseGet(() -> mTelestrationModel.newArrow(arrow2D.getOwner(), arrow2D.getId(), arrow2D.getStart(), arrow2D.getEnd(), TelestrationManager.getInstance().getDepthManager().getGLZIndex(arrow2D.getzIndex()), arrow2D.getColor()));
            // As in reset(ids), only the end point is updated on an existing arrow.
            touched = arrowDrawable.update(arrow2D.getEnd(), TelestrationManager.getInstance().getDepthManager().getGLZIndex(arrow2D.getzIndex()), arrow2D.getColor()) || touched;
        }

        // Local arrows absent from the state are removed, even when no arrow passed the filter.
        {
            for (TelestrationDrawableArrow arrowDrawable : mTelestrationModel.getArrows())
            {
                //Remove arrow from local model that is drawn by other participants and not returned by gss response.
                if (!drawnArrows.contains(arrowDrawable.getUid()) && removeOutdatedCriteria.test(arrowDrawable)){
                    mTelestrationModel.removeArrow(arrowDrawable.getUid());
                    touched = true;
                }
            }
        }
        drawnArrows.clear();

        // Curve
        Set<String> drawnCurves = new HashSet<>();
        for (Curve curve2D : telestration.getCurves())
        {
            if(!filterInstructorOwned.test(curve2D)) {
                continue;
            }

            drawnCurves.add(curve2D.getId());
            TelestrationDrawableCurve curveDrawable = Optional.ofNullable(mTelestrationModel.getCurve(curve2D.getId()))
                    .orElseGet(() -> mTelestrationModel.newCurve(curve2D.getOwner(), curve2D.getId(), curve2D.getPoints(), TelestrationManager.getInstance().getDepthManager().getGLZIndex(curve2D.getzIndex()), curve2D.getColor()));
            // A curve update replaces its point list, depth and colour with the state values.
            touched = curveDrawable.update(curve2D.getPoints(), TelestrationManager.getInstance().getDepthManager().getGLZIndex(curve2D.getzIndex()), curve2D.getColor()) || touched;
        }
        {
            for (TelestrationDrawableCurve curveDrawable : mTelestrationModel.getCurves())
            {
                // Remove curve from local model that is drawn by other participants and not returned by gss response.
                if (!drawnCurves.contains(curveDrawable.getUid()) && removeOutdatedCriteria.test(curveDrawable)){
                    mTelestrationModel.removeCurve(curveDrawable.getUid());
                    touched = true;
                }
            }
        }
        // drawnCurves is emptied here so that the AR curve pass below starts from an empty set.
        drawnCurves.clear();

        //Push pin
        for (PushPin pushPin2D : telestration.getPushPins())
        {
            if(!filterInstructorOwned.test(pushPin2D)) {
                continue;
            }

            drawnPushPins.add(pushPin2D.getId());
            TelestrationDrawablePushPin pushPinDrawable = Optional.ofNullable(mTelestrationModel.getPushPin(pushPin2D.getId()))
                    .orElseGet(() -> mTelestrationModel.newPushPin(pushPin2D.getOwner(), pushPin2D.getId(), pushPin2D.getPosition(), TelestrationManager.getInstance().getDepthManager().getGLZIndex(pushPin2D.getZIndex()), pushPin2D.getColor()));
            touched = pushPinDrawable.update(pushPin2D.getPosition(), TelestrationManager.getInstance().getDepthManager().getGLZIndex(pushPin2D.getZIndex()), pushPin2D.getColor()) || touched;
        }
        if(!drawnPushPins.isEmpty())
        {
            for (TelestrationDrawablePushPin pushPin : mTelestrationModel.getPushPins())
            {
                if (!drawnPushPins.contains(pushPin.getUid()) && removeOutdatedCriteria.test(pushPin))
                {
                    mTelestrationModel.removeArrow(pushPin.getUid());
                    touched = true;
                }
            }
        }
        drawnPushPins.clear();

        // AR Curve
        for (ARCurve arCurve2D : telestration.getARCurves())
        {
            if(!filterInstructorOwned.test(arCurve2D)) {
                continue;
            }

            // AR curve ids go into the same set as the plain curves, which is why it was cleared
            // just above.
            drawnCurves.add(arCurve2D.getId());

            // A new AR curve is built with a fixed depth of 1f instead of a mapped z-index and is
            // marked drawingCompleted before the whole state item is applied by update(arCurve2D).
            ARTelestrationDrawableCurve curveDrawable = Optional.ofNullable(mTelestrationModel.getARCurve(arCurve2D.getId())).orElseGet(() -> {
                ARTelestrationDrawableCurve newlyCreatedARCurveDrawable = mTelestrationModel.newARCurve(arCurve2D.getOwner(), arCurve2D.getId(), arCurve2D.getPoints(), 1f, arCurve2D.getColor(), null, true);
                newlyCreatedARCurveDrawable.drawingCompleted = true;
                return newlyCreatedARCurveDrawable;
            });
            touched = curveDrawable.update(arCurve2D) || touched;
        }
        {
            for (ARTelestrationDrawableCurve curveDrawable : mTelestrationModel.getARCurves())
            {
                // Remove curve from local model that is drawn by other participants and not returned by gss response.
                if (!drawnCurves.contains(curveDrawable.getUid()) && removeOutdatedCriteria.test(curveDrawable)){
                    mTelestrationModel.removeARCurve(curveDrawable.getUid());
                    touched = true;
                }
            }
        }
        drawnCurves.clear();

        // AR Push pin
        for (ARPushPin arPushPin2D : telestration.getARPushPins())
        {
            if(!filterInstructorOwned.test(arPushPin2D)) {
                continue;
            }

            drawnPushPins.add(arPushPin2D.getId());

            // A new AR push pin is created without a position; the position and the other values
            // come from updateFromGss on the next line.
            ARTelestrationDrawablePushPin pushPinDrawable = Optional.ofNullable(mTelestrationModel.getARPushPin(arPushPin2D.getId())).orElseGet(() -> {
                ARTelestrationDrawablePushPin newlyCreatedARPushPinDrawable = mTelestrationModel.newARPushPin(arPushPin2D.getOwner(), arPushPin2D.getId(), 1f, arPushPin2D.getColor(), null, true);
                newlyCreatedARPushPinDrawable.drawingCompleted = true;
                return newlyCreatedARPushPinDrawable;
            });
            touched = pushPinDrawable.updateFromGss(arPushPin2D) || touched;
        }
        {
            for (ARTelestrationDrawablePushPin pushPin : mTelestrationModel.getARPushPins())
            {
                if (!drawnPushPins.contains(pushPin.getUid()) && removeOutdatedCriteria.test(pushPin))
                {
                    mTelestrationModel.removeARPushPin(pushPin.getUid());
                    touched = true;
                }
            }
        }
        // The set is cleared here as well, after the AR pins have been reconciled.
        drawnPushPins.clear();

        // AR Arrow
        for (ARArrow arArrow2D : telestration.getARArrows())
        {
            if(!filterInstructorOwned.test(arArrow2D)) {
                continue;
            }

            drawnArrows.add(arArrow2D.getId());
            // AR arrows follow the AR push pin pattern: created with depth 1f, marked completed,
            // then filled from the state item.
            ARTelestrationDrawableArrow arrowDrawable = Optional.ofNullable(mTelestrationModel.getARArrow(arArrow2D.getId())).orElseGet(() -> {
                ARTelestrationDrawableArrow newlyCreatedARArrowDrawable = mTelestrationModel.newARArrow(arArrow2D.getOwner(), arArrow2D.getId(), 1f, arArrow2D.getColor(), null, true);
                newlyCreatedARArrowDrawable.drawingCompleted = true;
                return newlyCreatedARArrowDrawable;
            });
            touched = arrowDrawable.updateFromGss(arArrow2D) || touched;
        }
        {
            for (ARTelestrationDrawableArrow arrowDrawable : mTelestrationModel.getARArrows())
            {
                //Remove arrow from local model that is drawn by other participants and not returned by gss response.
                if (!drawnArrows.contains(arrowDrawable.getUid()) && removeOutdatedCriteria.test(arrowDrawable)){
                    mTelestrationModel.removeARArrow(arrowDrawable.getUid());
                    touched = true;
                }
            }
        }

        // The model refresh and the AR camera frame lock update run once per redraw, and only when
        // an update reported a change or a drawable was removed.
        if(touched) {
            mTelestrationModel.triggerUpdate();
            mTelestrationModel.updateARCameraCurrentFrameLock();
        }

        Timber.d("&&& redraw after");
    }

    /**
     * Unlike the other public methods here, this one calls the model without taking the manager's
     * lock.
     */
    public void triggerUpdate() {
        mTelestrationModel.triggerUpdate();
    }
}
