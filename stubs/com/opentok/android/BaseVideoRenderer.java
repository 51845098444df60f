/*
 * Stand-in for the OpenTok Android SDK's BaseVideoRenderer (the SDK's build cannot load here):
 * what a subscriber of the in-process video service (see Session) hands its frames to.
 */
package com.opentok.android;

import android.view.View;

import java.nio.ByteBuffer;

public abstract class BaseVideoRenderer {

    /**
     * One I420 frame: the Y plane, then the U and V planes at half width and height (rounded
     * up). The buffer holds exactly the frame.
     */
    public static class Frame {
        private ByteBuffer buffer;
        private final int width;
        private final int height;

        Frame(ByteBuffer buffer, int width, int height) {
            this.buffer = buffer;
            this.width = width;
            this.height = height;
        }

        public ByteBuffer getBuffer() {
            return buffer;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        /** The renderer is done with the frame; its buffer is let go. */
        public void recycle() {
            buffer = null;
        }
    }

    /** Called on the thread that provided the frame. */
    public abstract void onFrame(Frame frame);

    public abstract View getView();

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onVideoPropertiesChanged(boolean mirrorEnabled);

    public abstract void setStyle(String key, String value);
}
