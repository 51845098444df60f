/*
 * Stand-in for the OpenTok Android SDK's AudioDeviceManager (the SDK's build cannot load here):
 * hands out the one audio device of the in-process video service.
 */
package com.opentok.android;

public class AudioDeviceManager {
    private static final BaseAudioDevice AUDIO_DEVICE = new BaseAudioDevice();

    private AudioDeviceManager() {
    }

    public static BaseAudioDevice getAudioDevice() {
        return AUDIO_DEVICE;
    }
}
