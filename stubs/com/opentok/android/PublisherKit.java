/*
 * Stand-in for the OpenTok Android SDK's PublisherKit (the SDK's build cannot load here): sends
 * the frames of its capturer to the subscribers of its stream in the in-process video service
 * (see Session), and reports what it sent about once a second. One frame counts as one packet;
 * no packet is lost in process and no sound is carried.
 */
package com.opentok.android;

import android.content.Context;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.List;

public class PublisherKit {
    private static final long STATS_PERIOD_MS = 1000;

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }

    public interface VideoStatsListener {
        void onVideoStats(PublisherKit publisher, PublisherVideoStats[] stats);
    }

    public interface AudioStatsListener {
        void onAudioStats(PublisherKit publisher, PublisherAudioStats[] stats);
    }

    /** Totals since the stream started, for one subscriber; times in milliseconds. */
    public static class PublisherVideoStats {
        public String connectionId;
        public String subscriberId;
        public long videoPacketsLost;
        public long videoPacketsSent;
        public long videoBytesSent;
        public double timeStamp;
        public double startTime;
    }

    public static class PublisherAudioStats {
        public String connectionId;
        public String subscriberId;
        public long audioPacketsLost;
        public long audioPacketsSent;
        public long audioBytesSent;
        public double timeStamp;
        public double startTime;
    }

    private final String name;
    private final BaseVideoCapturer capturer;
    private volatile boolean publishAudio = true;
    private volatile boolean publishVideo = true;
    private boolean capturerInitialised;
    private PublisherListener publisherListener;
    private VideoStatsListener videoStatsListener;
    private AudioStatsListener audioStatsListener;
    private Session session;
    private Stream stream;
    private long lastStatsTime;

    /**
     * The context is ignored in this stub, which neither captures nor draws on its own; the
     * OpenTok SDK's publisher uses it to set up its media.
     */
    PublisherKit(Context context, String name, BaseVideoCapturer capturer) {
        this.name = name;
        this.capturer = capturer;
        if (capturer != null) {
            capturer.publisher = this;
        }
    }

    String getName() {
        return name;
    }

    /** The stream while published, else null. */
    public Stream getStream() {
        return stream;
    }

    public void setPublisherListener(PublisherListener listener) {
        this.publisherListener = listener;
    }

    public void setVideoStatsListener(VideoStatsListener listener) {
        this.videoStatsListener = listener;
    }

    public void setAudioStatsListener(AudioStatsListener listener) {
        this.audioStatsListener = listener;
    }

    public boolean getPublishAudio() {
        return publishAudio;
    }

    /**
     * In this stub the flag is only stored and read back, because no sound is carried; in the
     * OpenTok SDK turning it off stops sending the publisher's audio to subscribers.
     */
    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
    }

    public boolean getPublishVideo() {
        return publishVideo;
    }

    /**
     * While video is off no frames are sent; the subscribers are told with the reason
     * "publishVideo".
     */
    public void setPublishVideo(boolean publishVideo) {
        if (this.publishVideo == publishVideo) {
            return;
        }
        this.publishVideo = publishVideo;
        Stream current = stream;
        if (current != null) {
            for (SubscriberKit subscriber : current.subscribers) {
                subscriber.videoSwitched(publishVideo, "publishVideo");
            }
        }
    }

    /** Unpublishes if still published and lets the capturer go. */
    public void destroy() {
        Session current = session;
        if (current != null) {
            current.unpublish(this);
        }
        if (capturer != null) {
            if (capturer.publisher == this) {
                capturer.publisher = null;
            }
            capturer.destroy();
        }
    }

    void attach(Session session, Stream stream) {
        this.session = session;
        this.stream = stream;
    }

    void detach() {
        session = null;
        stream = null;
    }

    void startCapturer() {
        if (capturer == null) {
            return;
        }
        if (!capturerInitialised) {
            capturer.init();
            capturerInitialised = true;
        }
        capturer.startCapture();
    }

    void stopCapturer() {
        if (capturer != null) {
            capturer.stopCapture();
        }
    }

    void streamCreated(Stream created) {
        if (publisherListener != null) publisherListener.onStreamCreated(this, created);
    }

    void streamDestroyed(Stream destroyed) {
        if (publisherListener != null) publisherListener.onStreamDestroyed(this, destroyed);
    }

    void reportError(OpentokError error) {
        if (publisherListener != null) publisherListener.onError(this, error);
    }

    /**
     * An I420 frame from the capturer, to every subscriber of the stream.
     */
    void sendFrame(byte[] i420, int width, int height) {
        Stream current = stream;
        if (current == null || !publishVideo) {
            return;
        }
        List<SubscriberKit> receivers = current.subscribers;
        for (SubscriberKit subscriber : receivers) {
            subscriber.receiveFrame(ByteBuffer.wrap(i420), width, height);
        }
        long now = SystemClock.elapsedRealtime();
        if (now - lastStatsTime >= STATS_PERIOD_MS && !receivers.isEmpty()) {
            lastStatsTime = now;
            reportStats(current, receivers);
        }
    }

    private void reportStats(Stream current, List<SubscriberKit> receivers) {
        PublisherVideoStats[] video = new PublisherVideoStats[receivers.size()];
        PublisherAudioStats[] audio = new PublisherAudioStats[receivers.size()];
        double timeStamp = System.currentTimeMillis();
        for (int i = 0; i < video.length; i++) {
            SubscriberKit subscriber = receivers.get(i);
            video[i] = new PublisherVideoStats();
            video[i].connectionId = subscriber.getConnectionId();
            video[i].subscriberId = subscriber.getId();
            video[i].videoPacketsSent = subscriber.getFramesReceived();
            // This is the raw I420 size the subscriber counted, summed over frames, so it grows
            // with frame size alone; the OpenTok SDK reports the encoded bytes it actually sent
            // over the network.
            video[i].videoBytesSent = subscriber.getBytesReceived();
            video[i].timeStamp = timeStamp;
            video[i].startTime = current.getCreationTime().getTime();
            audio[i] = new PublisherAudioStats();
            audio[i].connectionId = video[i].connectionId;
            audio[i].subscriberId = video[i].subscriberId;
            audio[i].timeStamp = timeStamp;
            audio[i].startTime = video[i].startTime;
            subscriber.reportStats(timeStamp);
        }
        Session owner = session;
        if (owner != null) {
            owner.post(() -> {
                if (videoStatsListener != null) videoStatsListener.onVideoStats(this, video);
                if (audioStatsListener != null) audioStatsListener.onAudioStats(this, audio);
            });
        }
    }
}
