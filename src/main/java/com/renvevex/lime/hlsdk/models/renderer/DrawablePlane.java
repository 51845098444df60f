/*
 * Draws a rectangle as two indexed triangles with GLES30. The vertex buffer holds four 2D corners
 * and is rebuilt only when a corner changes. The index buffer is built once in the constructor.
 * render looks up the program's "position" attribute, points it at the vertex buffer, draws six
 * indices, and disables the attribute again.
 */
package com.renvevex.lime.hlsdk.models.renderer;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES30;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class DrawablePlane extends Drawable {
    // Data ----------------------------------------------------------------------------------
    /*                0 ---|---------1
                          |         |
                         4(0,0)     |
                          |         |
            						|---------|
            3              			2
    */
    private PointF mTopLeft = null;
    /**
     * These cached corners let updatePosition skip rebuilding the vertex buffer when the same
     * rectangle is passed again.
     */
    private PointF mTopRight = null;
    private PointF mBottomLeft = null;
    private PointF mBottomRight = null;

    // Vertex Info
    private FloatBuffer mVertexBuffer = null;

    // Index of mVertexBuffer
    private ShortBuffer mTriangleBuffer = null;

    // Constructor -------------------------------------------------------------------------------
    public DrawablePlane(String name, RectF position) {
        super(name);
        // All cached corners are still null here, so this first call always builds mVertexBuffer.
        updatePosition(position);

        // Index of buffre
        short[] indices = {0, 1, 2, 0, 2, 3};
        // Two bytes per short, in a direct buffer with native byte order as the GLES client-side
        // pointers need.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(indices.length * 2);
        byteBuffer.order(ByteOrder.nativeOrder());
        mTriangleBuffer = byteBuffer.asShortBuffer();
        // Reset to 0 so GL reads the indices from the first element.
        mTriangleBuffer.put(indices).position(0);
    }

    public void render(int programId) {
        int position_in = GLES30.glGetAttribLocation(programId, "position");

        // Two floats per vertex with stride 0, meaning tightly packed x,y pairs.
        GLES30.glVertexAttribPointer(position_in, 2, GLES30.GL_FLOAT, false, 0,
                mVertexBuffer);
        GLES30.glEnableVertexAttribArray(position_in);

        // Draw the triangle
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, 2 * 3,
                GLES30.GL_UNSIGNED_SHORT, mTriangleBuffer);

        GLES30.glDisableVertexAttribArray(position_in);
    }

    // Setter --------------------------------------------------------------------------------
    /*
     * @Param
     *   1 ---|---------2
     *        |         |
     *       4(0,0)     |
     *        |         |
     *		  |---------|
     *    3
     */
    public void updatePosition(RectF position) {
        // The top points take position.bottom and the bottom points take position.top, so which
        // edge is drawn higher depends on which field the caller gives the larger y.
        PointF topLeft = new PointF(position.left, position.bottom);
        PointF topRight = new PointF(position.right, position.bottom);
        PointF bottomRight = new PointF(position.right, position.top);
        PointF bottomLeft = new PointF(position.left, position.top);
        updatePosition(topLeft, topRight, bottomRight, bottomLeft);
    }

    private void updatePosition(PointF topLeft, PointF topRight, PointF bottomRight, PointF bottomLeft) {
        // Compares floats exactly; a change to any single coordinate rebuilds the buffer.
        if ((null == mBottomLeft || mBottomLeft.x != bottomLeft.x || mBottomLeft.y != bottomLeft.y) ||
                (null == mBottomRight || mBottomRight.x != bottomRight.x || mBottomRight.y != bottomRight.y) ||
                (null == mTopRight || mTopRight.x != topRight.x || mTopRight.y != topRight.y) ||
                (null == mTopLeft || mTopLeft.x != topLeft.x || mTopLeft.y != topLeft.y)) {

            mTopLeft = topLeft;
            mTopRight = topRight;
            mBottomLeft = bottomLeft;
            mBottomRight = bottomRight;

            // vertex buffer
            float[] coords = {topLeft.x, topLeft.y, bottomLeft.x, bottomLeft.y,
                    bottomRight.x, bottomRight.y, topRight.x, topRight.y};
            // Four bytes per float; 8 floats take 32 bytes, in native order for GL.
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(coords.length * 4);
            byteBuffer.order(ByteOrder.nativeOrder());
            mVertexBuffer = byteBuffer.asFloatBuffer();

            // Reset to 0 so glVertexAttribPointer reads from the first coordinate.
            mVertexBuffer.put(coords).position(0);
        }
    }
}
