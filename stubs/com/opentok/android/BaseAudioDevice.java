/*
 * Stand-in for the OpenTok Android SDK's BaseAudioDevice (the SDK's build cannot load here). The
 * in-process video service carries no sound, so this device only keeps the output route asked
 * for.
 */
package com.opentok.android;

public class BaseAudioDevice {
    public enum OutputMode { SpeakerPhone }

    private OutputMode outputMode = OutputMode.SpeakerPhone;

    BaseAudioDevice() {
    }

    public OutputMode getOutputMode() {
        return outputMode;
    }

    public void setOutputMode(OutputMode outputMode) {
        this.outputMode = outputMode;
    }

    /** Audio would stop while the app is in the background; there is none to stop. */
    public void onPause() {
    }

    public void onResume() {
    }
}
