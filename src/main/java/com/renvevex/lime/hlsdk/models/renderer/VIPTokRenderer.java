/*
 * Receives decoded subscriber frames from OpenTok without showing a view. It counts them for a
 * windowed FPS figure and writes each one into the `BufferManager` ring registered for its stream.
 * Video and audio stats callbacks are forwarded to the `CallStatsReceiver` under the stream id.
 * Each time an FPS window closes, `printSubscriberStats` combines the last frame size, the FPS and
 * the receiver's totals and recent diffs into a `DebugStats`. It stores that `DebugStats` and
 * posts it to LiveData on the main thread.
 */
package com.renvevex.lime.hlsdk.models.renderer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.SubscriberKit;
import com.renvevex.lime.hlsdk.models.gss.av.callstats.CallStatsAnalyzer;
import com.renvevex.lime.hlsdk.models.gss.av.callstats.CallStatsReceiver;
import com.renvevex.lime.hlsdk.models.gss.av.callstats.DebugStats;
import com.renvevex.lime.hlsdk.models.gss.av.callstats.OpenTokRawStats;

import timber.log.Timber;

public class VIPTokRenderer extends BaseVideoRenderer implements SubscriberKit.VideoStatsListener, SubscriberKit.AudioStatsListener {

    private CallStatsReceiver callStatsReceiver;
    /**
     * 0 means no window is open; the next frame starts one.
     */
    private long mStartTime = 0;
    private static final int TIME_WINDOW = 10; // 10 seconds
    private double mPrevTimeStamp = 0;
    private int mFrameCount = 0;
    /**
     * Reports TIME_WINDOW + 1, that is 11, until the first window closes.
     */
    private double mReceivedFPS = TIME_WINDOW + 1;
    /**
     * Kept only to report the resolution in stats.
     */
    private Frame lastFrame;
    private String mStreamId;
    private DebugStats latestDebugStats;
    private MutableLiveData<DebugStats> debugStatsMutableLiveData = new MutableLiveData<>();
    /**
     * LiveData `setValue` must run on the main thread, while `onFrame` is called on another
     * thread.
     */
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    public VIPTokRenderer(String streamId, CallStatsReceiver receiver) {
        this.mStreamId = streamId;
        // Registers the ring before any frame arrives, so `writeI420ToRing` has a target.
        BufferManager.getInstance().addRemoteBuffer(streamId);
        this.callStatsReceiver = receiver;
    }

    @Override
    public void onFrame(Frame frame) {
        // Receive resolution and avg fps calculations here
        if (mStartTime == 0) {
            // Opens a window on the first frame after a reset.
            mStartTime = SystemClock.elapsedRealtime();
        }
        mFrameCount++;
        // The window closes once more than TIME_WINDOW seconds have passed, and the count is
        // divided by the measured elapsed time; for example, 330 frames over 11 s gives 30.0.
        long elapsedFromStart = SystemClock.elapsedRealtime() - mStartTime;
        if (elapsedFromStart > TIME_WINDOW * 1000L) {
            mReceivedFPS = mFrameCount / (elapsedFromStart / 1000.0);
            // Clearing both lets the next frame begin a fresh window.
            mStartTime = 0;
            mFrameCount = 0;

            // Runs on the frame thread, once per closed window.
            printSubscriberStats();
        }

        lastFrame = frame;
        // Every frame is written, whether or not it closed a window.
        BufferManager.getInstance().writeI420ToRing(mStreamId, frame);
    }

    public double getReceivedFPS() {
        return mReceivedFPS;
    }

    @Override
    public void onVideoStats(SubscriberKit subscriberKit, SubscriberKit.SubscriberVideoStats subscriberVideoStats) {
        // Null stats are dropped rather than forwarded.
        if (subscriberVideoStats != null) {
            callStatsReceiver.onSubscriberVideoStats(mStreamId, subscriberVideoStats);
        }
    }

    @Override
    public void onAudioStats(SubscriberKit subscriberKit, SubscriberKit.SubscriberAudioStats subscriberAudioStats) {
        if (subscriberAudioStats != null) {
            callStatsReceiver.onSubscriberAudioStats(mStreamId, subscriberAudioStats);
        }
    }

    public LiveData<DebugStats> getDebugStatsMutableLiveData() {
        return debugStatsMutableLiveData;
    }

    public DebugStats getLatestDebugStats() {
        return latestDebugStats;
    }

    public String getStreamId() {
        return mStreamId;
    }

    private void printSubscriberStats() {
        // Gives "0 x 0" before any frame has arrived.
        String resolution = String.format("%s x %s", lastFrame != null ? lastFrame.getWidth() : 0, lastFrame != null ? lastFrame.getHeight() : 0);

        OpenTokRawStats rawStats = (OpenTokRawStats) callStatsReceiver.getCurrentSubscriberVideoStats().get(mStreamId);
        String overallLoss = "";
        // Without totals for this stream, the overall loss stays an empty string. With totals, 5
        // lost of 1000 sent shows as "5 / 0.5%".
        if (rawStats != null) {
            overallLoss = String.format("%s / %s%%", rawStats.getPacketsLost(), ((float) rawStats.getPacketsLost() / rawStats.getPacketsSent()) * 100);
        }

        // Diffs span the same TIME_WINDOW seconds as the FPS count.
        OpenTokRawStats videoStatsDiff = callStatsReceiver.getSubscriberVideoStatsDiff(TIME_WINDOW, mStreamId);
        OpenTokRawStats audioStatsDiff = callStatsReceiver.getSubscriberAudioStatsDiff(TIME_WINDOW, mStreamId);

        // Both diffs are required; if either is missing, only a warning is logged and nothing is
        // published.
        if (videoStatsDiff != null && audioStatsDiff != null) {
            String videoPacketsLost = String.format("%s / %s%%", videoStatsDiff.getPacketsLost(), (CallStatsAnalyzer.Companion.getPercentPacketLossFromStatsDiff(videoStatsDiff) * 100));
            long videokbps = CallStatsAnalyzer.Companion.getVideokbpsFromStatsDiff(videoStatsDiff);
            long audiokbps = CallStatsAnalyzer.Companion.getVideokbpsFromStatsDiff(audioStatsDiff);
            Timber.d(">>>>andrsdk-204 videoKbps: %s, audioKbps: %s", videokbps, audiokbps);
            // The published kbps string is the sum of the video and audio figures.
            String videoKbps = String.valueOf(videokbps+audiokbps);
            DebugStats stats = new DebugStats("Subscriber: " + getStreamId(), resolution, String.valueOf(mReceivedFPS), overallLoss, videoPacketsLost, videoKbps);
            Timber.d("andrsdk-163 stats\nid: %s\nresolution: %s\nfps: %s\ntotalPacketLoss: %s\nrecentPacketLoss: %s\nvideo kbps: %s", mStreamId, stats.getResolution(), stats.getFps(), stats.getTotalPacketLoss(), stats.getRecentPacketLoss(), stats.getRecentVideoKbps());
            // Set right away, so `getLatestDebugStats` can be newer than the LiveData value until
            // the post runs.
            latestDebugStats = stats;
            mainThreadHandler.post(() -> {
                debugStatsMutableLiveData.setValue(stats);
            });
        } else {
            Timber.w("null stats");
        }
    }

    @Override
    public View getView() {
        // No view is provided; frames reach consumers only through the buffer ring.
        return null;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onVideoPropertiesChanged(boolean mirrorEnabled) {
    }

    @Override
    public void setStyle(String key, String value) {
    }
}
