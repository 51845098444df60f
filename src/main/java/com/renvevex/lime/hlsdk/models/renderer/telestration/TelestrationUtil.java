package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.Matrix;
import android.util.SizeF;

import com.renvevex.libballyhooj.gss.models.WorldPoint;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

public class TelestrationUtil {
    /**
     * Same as convertScreenPointToImagePoint, then divided by the video size. For example,
     * (320,180) in a 640x360 video becomes (0.5,0.5).
     */
    public static void convertScreenPointToNormalizedImagePoint(ControlPoint controlPoint, RectF videoBounds, SizeF vidoeSize) {
        convertScreenPointToImagePoint(controlPoint, videoBounds, vidoeSize);
        PointF imagePoint = controlPoint.getImagePoint();
        imagePoint = new PointF(imagePoint.x / vidoeSize.getWidth(), imagePoint.y / vidoeSize.getHeight());
        controlPoint.setImagePoint(imagePoint);
    }

    public static SizeF getReceiverVideoSize(HLGssVideoManager videoManager)
    {
        SizeF videoWH = videoManager.getReceiverVideoSize();
        // 640x360 is the fallback while the receiver video size is unknown.
        if (videoWH == null)
            videoWH = new SizeF(640, 360);
        return videoWH;
    }

    public static WorldPoint getWorldPointFromArray(float[] localCoordinates) {
        // Needs at least x, y and z; extra elements are ignored. Returns null for a null or
        // shorter array.
        if (localCoordinates != null && localCoordinates.length >= 3) {
            return new WorldPoint(localCoordinates[0], localCoordinates[1], localCoordinates[2]);
        }
        return null;
    }

    /**
     * Screen touch to video pixel: undo pan and zoom, subtract the centred video rect's left edge,
     * then scale to video pixels. With 1920x1080 bounds and a 640x360 video, the rect spans
     * 0..1920, so x 960 maps to 320.
     */
    public static void convertScreenPointToImagePoint(ControlPoint controlPoint, RectF videoBounds, SizeF vidoeSize) {
        float videoWidth = vidoeSize.getWidth();
        float videoHeight = vidoeSize.getHeight();
        float videoRatio = videoWidth / videoHeight;

        PointF point = controlPoint.getTouchPoint();

        point = applyPanZoomTransformToScreenPoint(point, videoBounds, videoRatio);

        // we need to handle scenarios where our aspect ratio doesn't match theirs - compute
        // their video placement rect on screen simply by considering the aspect ratio
        // difference

        RectF videoRect = getVideoPosition(videoBounds, videoRatio);

        // convert this to coordinates local to video

        float xLocal = point.x - videoRect.left;
        float yLocal = point.y - videoRect.top;

        // convert this into video pixel coordinates

        float xImage = xLocal * (videoWidth / videoRect.width());
        float yImage = yLocal * (videoHeight / videoRect.height());

        controlPoint.setImagePoint(new PointF(xImage, yImage));
    }

    /**
     * Fits the video to the bounds' height and centres it horizontally. left goes negative when
     * the video is wider: bounds 1000x1000 at ratio 16/9 give width 1777.8 and left -388.9.
     */
    private static RectF getVideoPosition(RectF videoBounds, float videoRatio) {
        float newVideoHeight = videoBounds.height();
        float newVideoWidth = ((float) videoBounds.height() * videoRatio);
        float left = (videoBounds.width() - newVideoWidth) / 2f;

        return new RectF(left, 0, newVideoWidth + left, newVideoHeight);
    }

    /**
     * Flips y to bottom-up, applies the inverse of the letterbox times the photo transform, then
     * flips y back.
     */
    private static PointF applyPanZoomTransformToScreenPoint(PointF screenPoint, RectF videoBounds, float videoRatio) {
        float screenRatio = (float) videoBounds.width() / (float) videoBounds.height();
        float ratioX = videoRatio / screenRatio;

        // create an initial homogeneous vector with w = 1 - this'll be transformed later
        // by the model matrix
        float vector[] = {
                screenPoint.x,
                videoBounds.height() - screenPoint.y,
                0,
                1f,
        };

        float[] modelMatrix = HLGssVideoManager.getInstance().getPhotoTransformationMatrix();

        // create the letterbox transform matrix
        float[] letterboxMatrix = new float[16];
        Matrix.setIdentityM(letterboxMatrix, 0);

        // determine scale factor
        float scaleWidth  = ((float) ratioX) * videoBounds.width();
        // Maps normalized video x across ratioX of the width and centres it. With ratioX 0.75 and
        // width 1000, x is scaled by 750 and shifted by 125.
        float scaleHeight = ((float) 1 ) * videoBounds.height();
        float translateWidth = ((1.0f - ratioX) * .5f) * videoBounds.width();

        // xM = pixelPositionInLetterbox
        Matrix.translateM(letterboxMatrix, 0, translateWidth, 0, 0.f);
        Matrix.scaleM(letterboxMatrix, 0, scaleWidth, scaleHeight, 1f);

        // The clone gives multiplyMM a right-hand operand that does not overlap the result array,
        // which it requires.
        Matrix.multiplyMM(modelMatrix, 0, letterboxMatrix, 0, modelMatrix.clone(), 0);

        // xMnorm = (pixelPositionInLetterbox / scaleWidth)

        Matrix.scaleM(modelMatrix, 0, (1.0f / scaleWidth), (1.0f / scaleHeight), 1f);

        // xMnormLB = (pixelPositionInLetterbox / scaleWidth) - leftLetterBoxOffset

        Matrix.translateM(modelMatrix, 0, -translateWidth, 0, 0);

        // inverse model matrix

        Matrix.invertM(modelMatrix, 0, modelMatrix, 0);

        // perform matrix transform on the vector (our point is represented by this, homogeneously)

        Matrix.multiplyMV(vector, 0, modelMatrix, 0, vector.clone(), 0);

        // Converts back to top-down screen y.
        screenPoint = new PointF(vector[0], videoBounds.height() - vector[1]);

        return screenPoint;
    }
}
