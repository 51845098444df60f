/*
 * Turns touch gestures into a 4x4 OpenGL transform for the shared photo, which is stored in
 * HLGssVideoManager. Each touch event first goes to a scale detector and a gesture detector, whose
 * listeners write the pinch factor, pinch focus and scroll delta into fields. onTouchEvent then
 * applies any pending zoom and then any pending pan to the current matrix. It clamps scale to 1–4
 * and translation so the photo covers the view window, then stores the result and records it in
 * the pan-zoom lock session. Lifting or cancelling the touch completes the session.
 */
package com.renvevex.lime.hlsdk.views;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.locks.LockSession;
import com.renvevex.lime.hlsdk.models.gss.locks.PanZoomLockSession;

/**
 * Class for detecting pan and zoom gestures, and
 * giving back an OpenGL matrix for transforming a photo
 */
public class PanZoomGestureHandler extends InCallGestureHandler<PanZoomLockSession> {

    private ScaleGestureDetector scaleGestureDetector;

    /**
     * Pinch focus in view pixels, fixed when a pinch begins and cleared when it ends. (0,0) means
     * no pinch is in progress, so a pinch whose focus is exactly (0,0) reads as none.
     */
    private final PointF scaleFocalPoint = new PointF();

    /**
     * Per-event factor from the latest onScale. It is reset to 1 once applied, so each event
     * multiplies the matrix only by the change since the previous one.
     */
    private float scaleFactor = 1.0f;

    private static final float MIN_SCALE_FACTOR = 1f;

    private static final float MAX_SCALE_FACTOR = 4.0f;

    private GestureDetector panGestureDetector;

    /**
     * Latest scroll delta in pixels, sign-flipped to follow the finger, and zeroed once consumed;
     * (0,0) means nothing is pending.
     */
    private final PointF panFocalPoint = new PointF();


    public PanZoomGestureHandler(Context context) {
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
        panGestureDetector = new GestureDetector(context, new PanListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev, Rect displayRect, PanZoomLockSession lockSession) {
        // Both detectors run first so their listeners can update the pending fields that the two
        // handlers below read for this same event.
        scaleGestureDetector.onTouchEvent(ev);
        panGestureDetector.onTouchEvent(ev);

        final RectF viewport = new RectF(
                displayRect.left, displayRect.top,
                displayRect.right, displayRect.bottom);

        // Zoom is applied before pan, and each step reads the matrix the previous step stored.
        handleZoomRequest(viewport, lockSession);

        handlePanRequest(viewport, lockSession);

        if (ev.getActionMasked() == MotionEvent.ACTION_UP
                || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            lockSession.complete();
        }

        // The event is always reported as consumed.
        return true;
    }

    /**
     * Completes the given session only if it is a pan-zoom lock; a null session just skips that
     * step. It then resets the photo matrix and releases the pan-zoom lock if the local side holds
     * it.
     */
    void disableZoomAndPan(LockSession panZoomLockSession) {
        if (panZoomLockSession != null && panZoomLockSession.getLockType() == PhotoLockType.PAN_ZOOM) {
            // Tell the lock session that it's done now
            panZoomLockSession.complete();
        }

        HLGssVideoManager videoManager = HLGssVideoManager.getInstance();
        videoManager.resetPhotoTransformMatrix(false);

        if (videoManager.isLocalHasLock(PhotoLockType.PAN_ZOOM)) {
            videoManager.getLockManager().releasePanZoomLock(null);
        }
    }

    private void handleZoomRequest(RectF viewport, PanZoomLockSession session) {
        PointF zoomCenter;
        synchronized (scaleFocalPoint) {
            // The focus is copied under the same monitor the listener uses, so it can't be cleared
            // halfway through the read.
            if (scaleFocalPoint.x == 0f && scaleFocalPoint.y == 0f) {
                return;
            }
            zoomCenter = new PointF(scaleFocalPoint.x, scaleFocalPoint.y);
        }

        HLGssVideoManager videoManager = HLGssVideoManager.getInstance();
        float scaleRequested = scaleFactor;

        PointF photoSize = getPhotoSizeOnScreen(viewport);
        // The photo fills the viewport height and is centred horizontally, so this is the empty
        // gap on each side.
        float leftMargin = (viewport.width() - photoSize.x) / 2;

        // Convert zoom center to NDC device coordinates
        PointF ndcZoomCenter = new PointF();
        // Example: a 1000x500 viewport with a 4:3 photo gives a 666.7x500 photo and a 166.7
        // margin, so a focus at (500, 250) maps to (0.5, 0.5). y is flipped because screen y grows
        // downward and photo coordinates grow upward.
        ndcZoomCenter.x = (zoomCenter.x - leftMargin) / photoSize.x;
        ndcZoomCenter.y = 1 - zoomCenter.y / photoSize.y;

        float[] currentMatrix = videoManager.getPhotoTransformationMatrix();
        float currentScale = currentMatrix[0]; // `x` value from main diagonal is the scale

        float newScale = currentScale * scaleRequested;
        // Shrinks the request so the resulting scale stays within 1–4. Example: a current scale of
        // 3 with a request of 1.5 would give 4.5, so the request becomes 4/3 and the result is
        // exactly 4.
        if (newScale > MAX_SCALE_FACTOR) {
            scaleRequested = MAX_SCALE_FACTOR / currentScale;
        } else if (newScale < MIN_SCALE_FACTOR) {
            scaleRequested = MIN_SCALE_FACTOR / currentScale;
        }

        // Apply the scale request in the reverse order of how transformations are done
        float[] newMatrix = new float[16];
        Matrix.setIdentityM(newMatrix, 0);
        // Translating to the centre, scaling, then translating back scales about the zoom centre
        // and leaves that point fixed. Putting the current matrix on the right applies this after
        // the existing transform.
        Matrix.translateM(newMatrix, 0, ndcZoomCenter.x, ndcZoomCenter.y, 0);
        Matrix.scaleM(newMatrix, 0, scaleRequested, scaleRequested, 1f);
        Matrix.translateM(newMatrix, 0, -ndcZoomCenter.x, -ndcZoomCenter.y, 0);
        // The clone matters because multiplyMM gives undefined results when the output array is
        // also an input.
        Matrix.multiplyMM(newMatrix, 0, newMatrix.clone(), 0, currentMatrix, 0);

        // Scale is capped before translation because rescaling moves the photo's edges.
        float[] cappedMatrix = capTransformTranslation(capTransformScale(newMatrix), viewport);
        videoManager.setPhotoTransformationMatrix(cappedMatrix);

        session.addChange(null, null, cappedMatrix, null);

        scaleFactor = 1.0f;
    }

    private void handlePanRequest(RectF viewport, PanZoomLockSession session) {
        HLGssVideoManager videoManager = HLGssVideoManager.getInstance();
        PointF panRequest;
        synchronized (panFocalPoint) {
            if (panFocalPoint.x == 0f && panFocalPoint.y == 0f) {
                return;
            }
            panRequest = new PointF(panFocalPoint.x, panFocalPoint.y);

            // Zero out the focal point to signal that we've consumed the pan event
            panFocalPoint.x = 0;
            panFocalPoint.y = 0;
        }

        PointF photoSize = getPhotoSizeOnScreen(viewport);

        // Convert pan request to NDC device coordinates
        float panX = panRequest.x / photoSize.x;
        // Example: dragging 100 px right on a 666.7 px wide photo gives panX = 0.15. y is negated
        // because screen y grows downward.
        float panY = -panRequest.y / photoSize.y;

        float[] currentMatrix = videoManager.getPhotoTransformationMatrix();
        float[] translationMatrix = new float[16];
        Matrix.setIdentityM(translationMatrix, 0);
        Matrix.translateM(translationMatrix, 0, panX, panY, 0.0f);

        float[] newMatrix = new float[16];
        // Putting the translation on the left moves the photo in photo-size units after the
        // existing zoom, whatever the current scale.
        Matrix.multiplyMM(newMatrix, 0, translationMatrix, 0, currentMatrix, 0);

        float[] cappedMatrix = capTransformTranslation(newMatrix, viewport);
        videoManager.setPhotoTransformationMatrix(cappedMatrix);

        session.addChange(null, null, cappedMatrix, null);
    }

    /**
     * Height comes from the viewport and width from the aspect ratio: a 500 px tall viewport at
     * ratio 1.5 gives 750x500.
     */
    private PointF getPhotoSizeOnScreen(RectF viewport) {
        float photoAspectRatio = getPhotoAspectRatio();
        float viewHeight = viewport.height();
        float viewWidth = photoAspectRatio * viewHeight;
        return new PointF(viewWidth, viewHeight);
    }

    /**
     * Shifts the matrix so the view window stays covered by the photo. The window box comes from
     * the video manager, is centred on the photo and is expressed as fractions of the photo size.
     * The unit square's corners are then pushed through the matrix. If the photo's low corner lies
     * inside the box, it is moved back to the box edge, and the same goes for the high corner. The
     * high-side check runs second, so it wins on an axis where both apply. Example: a box from 0.1
     * to 0.9 in x with the low corner at 0.2 gives capX = -0.1.
     */
    private float[] capTransformTranslation(float[] matrix, RectF viewport) {
        HLGssVideoManager videoManager = HLGssVideoManager.getInstance();

        RectF boxInViewCoords = videoManager.getPhotoViewWindowSize(viewport.height());
        PointF photoSize = getPhotoSizeOnScreen(viewport);
        PointF leftDistanceOnScreen = new PointF(
                (photoSize.x - boxInViewCoords.width()) * 0.5f,
                (photoSize.y - boxInViewCoords.height()) * 0.5f);

        RectF boxInNdcCoords = new RectF(
                leftDistanceOnScreen.x / photoSize.x,
                leftDistanceOnScreen.y / photoSize.y,
                boxInViewCoords.width() / photoSize.x + leftDistanceOnScreen.x / photoSize.x,
                boxInViewCoords.height() / photoSize.y + leftDistanceOnScreen.y / photoSize.y);

        final RectF mapRect = new RectF(0f, 0f, 1f, 1f);

        // The rect of our photo view window, in NDC device coordinates
        // (Having to use Math because RectF doesn't save points sorted,
        // so right can be less than left etc).
        PointF topLeft = new PointF(
                Math.min(boxInNdcCoords.left, boxInNdcCoords.right),
                Math.min(boxInNdcCoords.top, boxInNdcCoords.bottom));

        // The bottom left corners of the map rect in scene coordinates
        float[] bottomLeft = new float[]{
                Math.min(mapRect.left, mapRect.right),
                Math.min(mapRect.top, mapRect.bottom),
                0f, 1f
        };
        Matrix.multiplyMV(bottomLeft, 0, matrix, 0, bottomLeft.clone(), 0);

        // Cap the pan if necessary
        float capX = 0f;
        float capY = 0f;
        if (bottomLeft[0] > topLeft.x) {
            capX = topLeft.x - bottomLeft[0];
        }
        if (bottomLeft[1] > topLeft.y) {
            capY = topLeft.y - bottomLeft[1];
        }

        // The map rect's top right corner in scene coordinates
        PointF bottomRight = new PointF(
                Math.max(boxInNdcCoords.left, boxInNdcCoords.right),
                Math.max(boxInNdcCoords.top, boxInNdcCoords.bottom));

        float[] topRight = new float[]{
                Math.max(mapRect.left, mapRect.right),
                Math.max(mapRect.top, mapRect.bottom),
                0, 1f
        };
        Matrix.multiplyMV(topRight, 0, matrix, 0, topRight.clone(), 0);

        if (topRight[0] < bottomRight.x) {
            capX = bottomRight.x - topRight[0];
        }
        if (topRight[1] < bottomRight.y) {
            capY = bottomRight.y - topRight[1];
        }

        // When the photo is narrower than the box in x, both edges fall inside it, so the photo is
        // centred on the box instead. Example: box 0.1–0.9 (centre 0.5) and photo 0.2–0.7 (width
        // 0.5) give newX = 0.25 and capX = 0.05. y has no such centring.
        if (bottomLeft[0] > topLeft.x && topRight[0] < bottomRight.x) {
            float photoWidth = topRight[0] - bottomLeft[0];
            float viewWidthHalf = (boxInNdcCoords.right + boxInNdcCoords.left) / 2f;
            float newX = viewWidthHalf - photoWidth * 0.5f;
            capX = newX - bottomLeft[0];
        }

        // Apply the cap translation
        float[] capMatrix = new float[16];
        Matrix.setIdentityM(capMatrix, 0);
        Matrix.translateM(capMatrix, 0, capX, capY, 0f);
        float[] cappedMatrix = new float[16];
        // A pure translation on the left moves the result without changing its scale.
        Matrix.multiplyMM(cappedMatrix, 0, capMatrix, 0, matrix, 0);

        return cappedMatrix;
    }

    /**
     * Reads matrix[0] as the scale, modifies the passed array in place and returns that same
     * array. Scaling on the left is about the origin, so it also scales the translation. Example:
     * a scale of 5 gives capScale 0.8 and a result of 4.
     */
    private float[] capTransformScale(float[] matrix) {
        // Cap the zoom if necessary by scaling the scale down or up until it's
        // within the cap; capTransformTranslation is applied afterwards to keep
        // things in bounds
        float currentScale = matrix[0];
        if (currentScale > MAX_SCALE_FACTOR) {
            float capScale = MAX_SCALE_FACTOR / currentScale;
            float[] capMatrix = new float[16];
            Matrix.setIdentityM(capMatrix, 0);
            Matrix.scaleM(capMatrix, 0, capScale, capScale, 1f);
            Matrix.multiplyMM(matrix, 0, capMatrix, 0, matrix.clone(), 0);
        } else if (currentScale < MIN_SCALE_FACTOR) {
            float capScale = MIN_SCALE_FACTOR / currentScale;
            float[] capMatrix = new float[16];
            Matrix.setIdentityM(capMatrix, 0);
            Matrix.scaleM(capMatrix, 0, capScale, capScale, 1f);
            Matrix.multiplyMM(matrix, 0, capMatrix, 0, matrix.clone(), 0);
        }

        return matrix;
    }

    ////////////////////////////////////////////////////////////////
    // GESTURE LISTENERS
    ////////////////////////////////////////////////////////////////

    private final class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // getScaleFactor is the change since the previous scale event, which matches the reset
            // to 1 in handleZoomRequest.
            scaleFactor = detector.getScaleFactor();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            synchronized (scaleFocalPoint) {
                // The first focus is kept until onScaleEnd clears it, so the zoom centre doesn't
                // follow the fingers during a pinch.
                if (scaleFocalPoint.x == 0f && scaleFocalPoint.y == 0f) {
                    scaleFocalPoint.x = detector.getFocusX();
                    scaleFocalPoint.y = detector.getFocusY();
                }
                return true;
            }
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            synchronized (scaleFocalPoint) {
                scaleFocalPoint.x = 0f;
                scaleFocalPoint.y = 0f;
            }
        }
    }

    private final class PanListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down is what makes GestureDetector keep reporting scrolls for this
            // gesture.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Block double taps
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Moves of 5 px or less on both axes are dropped as jitter and leave any pending delta
            // untouched.
            if (Math.abs(distanceX) > 5 || Math.abs(distanceY) > 5) {
                synchronized (panFocalPoint) {
                    // Invert distances so they're in the correct direction
                    panFocalPoint.x = -distanceX;
                    panFocalPoint.y = -distanceY;
                }
            }
            return true;
        }
    }
}
