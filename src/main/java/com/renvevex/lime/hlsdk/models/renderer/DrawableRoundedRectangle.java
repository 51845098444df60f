package com.renvevex.lime.hlsdk.models.renderer;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES30;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/*
 *
 *   DrawableRoundedRectangle is drawn as a triangle fan around its center,
 *   with one quarter circle of the rounding radius at each corner.
 * */

public class DrawableRoundedRectangle extends Drawable {
    // Data ----------------------------------------------------------------------------------
    // position of the rounded rectangle in spatial dimension [-1,+1 ][+1,-1]
    private RectF mPosition = null;

    // in degrees
    private int mDegrees = 5;

    // rounding radius of the corners
    private int mRoundingSize = 0;

    // Vertex Info
    private FloatBuffer mVertexBuffer = null;
    // Number of vertex coordinates: ((90 / mDegrees + 1) * 4 + 1) * 3
    private int mNumCoords = 0;

    // Indice of mVertexBuffer
    private ShortBuffer mTriangleBuffer = null;
    // Number of indices in the buffer
    private int mNumTriangles = 0;

    /*
     * @DESCRIPTION
     *   Build  rounded rectangle by dividing into 4 quadrant
     *   position RectF can be negative
     *   RECT F (-1, 1, 1, -1);
     *   The x, y in the front are the center, the 3rd is the z
     */
    public DrawableRoundedRectangle(String name, RectF position, int roundingSize) {
        super(name);
        // At 5 degrees each corner has 90/5 + 1 = 19 points. Four corners plus the center make 77
        // vertices, or 231 floats.
        mNumCoords = (((90 / mDegrees) + 1) * 4 + 1) * 3;
        // Fan index count: the center, 76 outline vertices, and one repeat of vertex 1 to close
        // the fan, giving 78.
        mNumTriangles = (((90 / mDegrees) + 1) * 4) + 2;
        updatePosition(position, roundingSize);
    }

    public void render(int programId) {
        int position_in = GLES30.glGetAttribLocation(programId, "position");
        // Three floats per vertex; z is always 0.
        GLES30.glVertexAttribPointer(position_in, 3, GLES30.GL_FLOAT, false, 0,
                mVertexBuffer);
        GLES30.glEnableVertexAttribArray(position_in);

        // Draw the triangle
        GLES30.glDrawElements(GLES30.GL_TRIANGLE_FAN, mNumTriangles,
                GLES30.GL_UNSIGNED_SHORT, mTriangleBuffer);
        GLES30.glDisableVertexAttribArray(position_in);
    }

    // Setter --------------------------------------------------------------------------------
	    /*
	     * @Param
		 *	 position 
		 *	 rounding radius 
	     */
    public void updatePosition(RectF position, int roundingSize) {
        // Skips the rebuild when the rect and radius are unchanged. The RectF is kept by
        // reference, so a change must come as a new RectF or it compares equal to itself.
        if (null != mPosition &&
                mPosition.left == position.left && mPosition.right == position.right &&
                mPosition.top == position.top && mPosition.bottom == position.bottom &&
                mRoundingSize == roundingSize) {
            return;
        }
        mPosition = position;
        mRoundingSize = roundingSize;

        // vertex buffer
        PointF center = new PointF(0.5f * (position.right + position.left),
                0.5f * (position.top + position.bottom));
        float[] coords = new float[mNumCoords]; // 3 * (4 * (90/5 + 1) + 1) = 231
        coords[0] = center.x;
        coords[1] = center.y;
        coords[2] = 0.0f;
        int idx = 3;
        int radius = mRoundingSize;
        PointF topLeft = new PointF(center.x - position.width() / 2 + radius,
                center.y + position.height() / 2 - radius);
        PointF topRight = new PointF(center.x + position.width() / 2 - radius,
                center.y + position.height() / 2 - radius);
        PointF bottomRight = new PointF(center.x + position.width() / 2 - radius,
                center.y - position.height() / 2 + radius);
        PointF bottomLeft = new PointF(center.x - position.width() / 2 + radius,
                center.y - position.height() / 2 + radius);


        // top left corner: (-x)->(+y)
        for (int j = 180; j >= 90; j = j - mDegrees) {
            coords[idx] = (float) (topLeft.x + radius * Math.cos(j * Math.PI / 180f));
            idx++;
            coords[idx] = (float) (topLeft.y + radius * Math.sin(j * Math.PI / 180f));
            idx++;
            coords[idx] = 0.0f;
            idx++;
        }

        // top right corner: (+y)->(+x)
        for (int j = 90; j >= 0; j = j - mDegrees) {
            coords[idx] = (float) (topRight.x + radius * Math.cos(j * Math.PI / 180f));
            idx++;
            coords[idx] = (float) (topRight.y + radius * Math.sin(j * Math.PI / 180f));
            idx++;
            coords[idx] = 0.0f;
            idx++;
        }

        // bottom right corner: (+x)->(-y)
        for (int j = 360; j >= 270; j = j - mDegrees) {
            coords[idx] = (float) (bottomRight.x + radius * Math.cos(j * Math.PI / 180f));
            idx++;
            coords[idx] = (float) (bottomRight.y + radius * Math.sin(j * Math.PI / 180f));
            idx++;
            coords[idx] = 0.0f;
            idx++;
        }

        // botoom left corner: (-y)->(-x)
        for (int j = 270; j >= 180; j = j - mDegrees) {
            coords[idx] = (float) (bottomLeft.x + radius * Math.cos(j * Math.PI / 180f));
            idx++;
            coords[idx] = (float) (bottomLeft.y + radius * Math.sin(j * Math.PI / 180f));
            idx++;
            coords[idx] = 0.0f;
            idx++;
        }

        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(coords.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        mVertexBuffer = byteBuffer.asFloatBuffer();
        mVertexBuffer.put(coords).position(0);

        // Index of buffre; the last index closes the fan at the first outline vertex
        short[] indices = new short[mNumTriangles];
        for (int i = 0; i < mNumTriangles - 1; i++) {
            indices[i] = (short) i;
        }
        // Repeating vertex 1 makes the last triangle span from the end of the bottom-left arc back
        // to the first outline vertex.
        indices[mNumTriangles - 1] = 1;
        ByteBuffer byteBuffer2 = ByteBuffer.allocateDirect(indices.length * 2);
        byteBuffer2.order(ByteOrder.nativeOrder());
        mTriangleBuffer = byteBuffer2.asShortBuffer();
        mTriangleBuffer.put(indices).position(0);
    }

}
