/*
 * Stand-in for the OpenTok Android SDK's Publisher (the SDK's build cannot load here): a
 * PublisherKit fed by a custom capturer in the in-process video service.
 */
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {

    /** Capture sizes of the built-in camera capturer, which the stand-in does not have. */
    public enum CameraCaptureResolution { LOW }

    public static class Builder {
        private final Context context;
        private String name;
        private BaseVideoCapturer capturer;

        public Builder(Context context) {
            this.context = context;
        }

        /** The stream's name, as subscribers see it. */
        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder capturer(BaseVideoCapturer capturer) {
            this.capturer = capturer;
            return this;
        }

        public Publisher build() {
            return new Publisher(context, name, capturer);
        }
    }

    private Publisher(Context context, String name, BaseVideoCapturer capturer) {
        super(context, name, capturer);
    }
}
