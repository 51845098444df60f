package com.renvevex.lime.hlsdk.views;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.Matrix;
import android.view.MotionEvent;

import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.locks.LockSessionBase;
import com.renvevex.lime.hlsdk.models.renderer.RenderModel;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationModel;

import java.util.Objects;

/**
 * Base for touch handlers that act under a lock session of type T.
 */
public abstract class InCallGestureHandler<T extends LockSessionBase<?>> {

	/***
	 * Maps the view coordinates of a MotionEvent to photo coordinates. The photo is drawn
	 * through the photo transformation matrix, so the view point is run through the inverse
	 * of that transformation:
	 * 	a) flip the y coordinate
	 * 	b) scale and offset the normalized photo transform to the photo's size in the view
	 * 	c) invert the resulting matrix and apply it to the point
	 * The result is flipped back and handed to the telestration model.
	 */
	PointF pointForGesture(MotionEvent event, RectF viewRect) {

		PointF viewPoint = new PointF(event.getX(), event.getY());

		float [] internalMotionEventCoordinates = new float [4];
		internalMotionEventCoordinates[0] = viewPoint.x;
		// Android y grows downward and GL y grows upward. The result is flipped back below.
		internalMotionEventCoordinates[1] = viewRect.height() - viewPoint.y;
		internalMotionEventCoordinates[2] = 0;
		internalMotionEventCoordinates[3] = 1;

		float [] entireXformMatrix = HLGssVideoManager.getInstance().getPhotoTransformationMatrix();

		// some scale conversions need to happen
		float glViewAspectRatio = viewRect.width() / viewRect.height();
		float photoAspectRatio = getPhotoAspectRatio();
		// A 16:9 view with a 4:3 photo gives a factor of 0.75. On a 1920x1080 view the photo is
		// 1440 wide, offset by 240 so it is centred.
		float widthFudgeFactor = photoAspectRatio / glViewAspectRatio; // separate view window to photo size
		float photoWidth = viewRect.width() * widthFudgeFactor;
		float photoHeight = viewRect.height();
		float photoPositionOffsetX = viewRect.width() * (1.0f - widthFudgeFactor) * 0.5f;


		// a) scale to photo size
		float [] v1 = new float[16];
		Matrix.setIdentityM(v1, 0);
		Matrix.translateM(v1, 0, photoPositionOffsetX, 0, 0);
		Matrix.scaleM(v1, 0, photoWidth, photoHeight, 1.0f);

		// b) xf with opengl photo transform
		Matrix.multiplyMM(entireXformMatrix, 0, v1, 0, entireXformMatrix.clone(), 0);

		// c) normalize
		Matrix.scaleM(entireXformMatrix, 0, 1.0f / (photoWidth), 1.0f / (photoHeight), 1.0f);
		Matrix.translateM(entireXformMatrix, 0, -photoPositionOffsetX, 0, 0);

		// d) forward coords
		Matrix.invertM(entireXformMatrix, 0, entireXformMatrix, 0);
		Matrix.multiplyMV(internalMotionEventCoordinates, 0, entireXformMatrix, 0, internalMotionEventCoordinates.clone(), 0);

		return getTelestrationModel().makePoint(
				new PointF(internalMotionEventCoordinates[0], viewRect.height() - internalMotionEventCoordinates[1]),
				viewRect);
	}

	float getPhotoAspectRatio() {

		// The 4:3 default is used when there is no renderable manager or photo renderable. Either
		// null raises a NullPointerException, which the catch absorbs.
		float aspectRatio = 4.0f / 3.0f;
		try {
			aspectRatio = Objects.requireNonNull(RenderModel.getInstance().getRenderableManager())
								.getPhotoRenderable().getRenderableAspectRatio();
		} catch (NullPointerException npe) {
			// keep the default aspect ratio
		}

		return aspectRatio;
	}

	TelestrationModel getTelestrationModel() {
		return TelestrationManager.getInstance().getTelestrationModel();
	}

	public abstract boolean onTouchEvent(MotionEvent event, Rect viewRect, T lockSession);
}
