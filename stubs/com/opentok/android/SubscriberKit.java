/*
 * Stand-in for the OpenTok Android SDK's SubscriberKit (the SDK's build cannot load here): hands
 * the frames of one stream of the in-process video service (see Session) to its renderer, and
 * reports what it received about once a second, when the publisher reports. One frame counts as
 * one packet; no packet is lost in process and no sound is carried.
 */
package com.opentok.android;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.UUID;

public class SubscriberKit {

    public interface SubscriberListener {
        void onConnected(SubscriberKit subscriber);

        void onDisconnected(SubscriberKit subscriber);

        void onError(SubscriberKit subscriber, OpentokError error);
    }

    public interface VideoListener {
        /** The first frame arrived. */
        void onVideoDataReceived(SubscriberKit subscriber);

        void onVideoDisabled(SubscriberKit subscriber, String reason);

        void onVideoEnabled(SubscriberKit subscriber, String reason);

        /** The link is too poor for video (never in process). */
        void onVideoDisableWarning(SubscriberKit subscriber);

        void onVideoDisableWarningLifted(SubscriberKit subscriber);
    }

    public interface VideoStatsListener {
        void onVideoStats(SubscriberKit subscriber, SubscriberVideoStats stats);
    }

    public interface AudioStatsListener {
        void onAudioStats(SubscriberKit subscriber, SubscriberAudioStats stats);
    }

    /** Totals since subscribing; time in milliseconds. */
    public static class SubscriberVideoStats {
        public long videoPacketsLost;
        public long videoPacketsReceived;
        public long videoBytesReceived;
        public double timeStamp;
    }

    public static class SubscriberAudioStats {
        public long audioPacketsLost;
        public long audioPacketsReceived;
        public long audioBytesReceived;
        public double timeStamp;
    }

    private final String id = UUID.randomUUID().toString();
    private final Stream stream;
    private BaseVideoRenderer renderer;
    private SubscriberListener subscriberListener;
    private VideoListener videoListener;
    private VideoStatsListener videoStatsListener;
    private AudioStatsListener audioStatsListener;
    private Session session;
    private long framesReceived;
    private long bytesReceived;

    /**
     * The context is ignored in this stub, which draws only through the given renderer; the
     * OpenTok SDK's subscriber uses it to set up its media.
     */
    SubscriberKit(Context context, Stream stream, BaseVideoRenderer renderer) {
        this.stream = stream;
        this.renderer = renderer;
    }

    public Stream getStream() {
        return stream;
    }

    public void setSubscriberListener(SubscriberListener listener) {
        this.subscriberListener = listener;
    }

    public void setVideoListener(VideoListener listener) {
        this.videoListener = listener;
    }

    public void setVideoStatsListener(VideoStatsListener listener) {
        this.videoStatsListener = listener;
    }

    public void setAudioStatsListener(AudioStatsListener listener) {
        this.audioStatsListener = listener;
    }

    /** Stops the frames and lets the renderer go. */
    public void destroy() {
        stream.subscribers.remove(this);
        renderer = null;
    }

    String getId() {
        return id;
    }

    String getConnectionId() {
        Session current = session;
        return current == null ? null : current.getConnectionId();
    }

    long getFramesReceived() {
        return framesReceived;
    }

    long getBytesReceived() {
        return bytesReceived;
    }

    void attach(Session session) {
        this.session = session;
    }

    void connected() {
        if (subscriberListener != null) subscriberListener.onConnected(this);
    }

    void disconnected() {
        if (subscriberListener != null) subscriberListener.onDisconnected(this);
    }

    void reportError(OpentokError error) {
        if (subscriberListener != null) subscriberListener.onError(this, error);
    }

    void videoSwitched(boolean enabled, String reason) {
        post(() -> {
            if (videoListener == null) return;
            if (enabled) {
                videoListener.onVideoEnabled(this, reason);
            } else {
                videoListener.onVideoDisabled(this, reason);
            }
        });
    }

    void receiveFrame(ByteBuffer i420, int width, int height) {
        BaseVideoRenderer current = renderer;
        if (current == null) {
            return;
        }
        if (framesReceived == 0) {
            post(() -> {
                if (videoListener != null) videoListener.onVideoDataReceived(this);
            });
        }
        framesReceived++;
        // In this stub this is the size of each raw I420 frame as handed over; the OpenTok SDK
        // counts the encoded bytes received from the network.
        bytesReceived += i420.remaining();
        current.onFrame(new BaseVideoRenderer.Frame(i420, width, height));
    }

    void reportStats(double timeStamp) {
        SubscriberVideoStats video = new SubscriberVideoStats();
        video.videoPacketsReceived = framesReceived;
        video.videoBytesReceived = bytesReceived;
        video.timeStamp = timeStamp;
        SubscriberAudioStats audio = new SubscriberAudioStats();
        audio.timeStamp = timeStamp;
        post(() -> {
            if (videoStatsListener != null) videoStatsListener.onVideoStats(this, video);
            if (audioStatsListener != null) audioStatsListener.onAudioStats(this, audio);
        });
    }

    private void post(Runnable runnable) {
        Session current = session;
        if (current != null) {
            current.post(runnable);
        }
    }
}
