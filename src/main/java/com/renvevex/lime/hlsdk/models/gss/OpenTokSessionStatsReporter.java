/*
 * Converts the cumulative audio and video counters reported by OpenTok subscriber stats callbacks
 * into per-interval packet-loss ratios and bandwidth, and reports them in batches to the Galdr
 * client. The callbacks overwrite the latest counters in two CallStats objects. After start(), a
 * timer thread snapshots both objects every interval and appends one sample map to each list while
 * holding the reporter's monitor. Once enough samples accumulate, the lists are flushed. stop()
 * cancels the timer and flushes the remainder.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.opentok.android.SubscriberKit;
import com.renvevex.lime.hlsdk.client.HLClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class collects and calculates the subscriber network stats and periodically sends them through the Galdr client.
 */

public class OpenTokSessionStatsReporter implements SubscriberKit.VideoStatsListener, SubscriberKit.AudioStatsListener {
    /**
     * Timer period in seconds, so samples are taken every 10000 ms.
     */
    private static final int TIME_WINDOW = 10; // Seconds
    /**
     * With a 10 s period and a 5 s initial delay, the 12th sample and first send happen at about 5
     * + 11 × 10 = 115 s, then every 120 s.
     */
    private static int SEND_DELAY = 12; // Number of collected samples before sending

    private Timer timer;
    private List<Map<String, Object>> packetLoss = new ArrayList<>();
    private List<Map<String, Object>> bandwidth = new ArrayList<>();
    private CallStats videoStats = new CallStats();
    private CallStats audioStats = new CallStats();


    public void start() {
        timer = new Timer();
        // The TimerTask runs on the Timer's own background thread, first after 5000 ms and then
        // every TIME_WINDOW seconds.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                audioStats.calculateStats();
                videoStats.calculateStats();
                // Locale.ROOT keeps a dot as the decimal separator on any device locale, so 12.5 s
                // becomes "12.500000".
                String ts = String.format(Locale.ROOT, "%.6f", videoStats.timeStamp * 1000.0 / 1000.0);

                // This uses the same monitor as the synchronized sendStats, so a flush from stop()
                // cannot interleave with an append.
                synchronized (OpenTokSessionStatsReporter.this) {
                    Map<String, Object> bandwidthItem = new HashMap<>();
                    bandwidthItem.put("audio", audioStats.bandwidth);
                    bandwidthItem.put("timestamp", ts);
                    bandwidthItem.put("video", videoStats.bandwidth);
                    bandwidthItem.put("result", "N/A");
                    bandwidth.add(bandwidthItem);

                    Map<String, Object> packetLossItem = new HashMap<>();
                    packetLossItem.put("audio", audioStats.plRatio);
                    packetLossItem.put("timestamp", ts);
                    packetLossItem.put("video", videoStats.plRatio);
                    packetLossItem.put("result", "N/A");
                    packetLoss.add(packetLossItem);

                    // Both lists grow in step, so checking one size is enough; sendStats re-enters
                    // the monitor already held.
                    if (bandwidth.size() >= SEND_DELAY) {
                        sendStats();
                    }
                }
            }
        }, 1000 * 5, 1000 * OpenTokSessionStatsReporter.TIME_WINDOW);
    }

    public void stop() {
        // This cancels the timer, then flushes whatever has accumulated, even fewer than
        // SEND_DELAY samples; with no samples, empty lists are sent.
        if (timer != null) {
            timer.cancel();
        }
        sendStats();
    }

    @Override
    public void onAudioStats(SubscriberKit subscriberKit, SubscriberKit.SubscriberAudioStats subscriberAudioStats) {
        this.audioStats.setStats(subscriberAudioStats);
        String callId = HLGssVideoManager.getInstance().getCallId();
        this.audioStats.callId = callId == null ? "" : callId;
    }

    @Override
    public void onVideoStats(SubscriberKit subscriberKit, SubscriberKit.SubscriberVideoStats subscriberVideoStats) {
        this.videoStats.setStats(subscriberVideoStats);
        String callId = HLGssVideoManager.getInstance().getCallId();
        this.videoStats.callId = callId == null ? "" : callId;
    }

    /**
     * The lists are copied before clearing so the client receives lists that later samples won't
     * change; only the video call id is sent.
     */
    private synchronized void sendStats() {
        final List<Map<String, Object>> callPLRatio = new ArrayList<>(this.packetLoss);
        final List<Map<String, Object>> callBandwidth = new ArrayList<>(this.bandwidth);
        this.packetLoss.clear();
        this.bandwidth.clear();
        final String callId = this.videoStats.callId;

        HLClient.getInstance().getHLGaldrClient().sendNetworkEvent(callPLRatio, callBandwidth, callId);
    }

    /**
     * Holds the latest cumulative counters plus the snapshot from the previous calculateStats
     * call, so each call yields rates for one interval.
     */
    private static class CallStats {
        long packetsLost;
        long packetsReceived;
        long previousPacketsLost;
        long previousPacketsReceived;

        int bandwidth; // bps
        long bytesReceived;
        long previousBytes;

        double plRatio; // [0,1]
        double timeStamp; // seconds
        double previousTimestamp;

        String callId = "";

        void setStats(SubscriberKit.SubscriberVideoStats stats) {
            this.packetsLost = stats.videoPacketsLost;
            this.packetsReceived = stats.videoPacketsReceived;
            this.bytesReceived = stats.videoBytesReceived;
            // SDK timestamps are in milliseconds and are stored as seconds.
            this.timeStamp = stats.timeStamp / 1000.0;
        }

        void setStats(SubscriberKit.SubscriberAudioStats stats) {
            this.packetsLost = stats.audioPacketsLost;
            this.packetsReceived = stats.audioPacketsReceived;
            this.bytesReceived = stats.audioBytesReceived;
            this.timeStamp = stats.timeStamp / 1000.0;
        }

        void calculateStats() {
            // With no earlier snapshot the ratio is skipped and keeps its previous value,
            // initially 0. Example: lost 100→104 and received 1000→1196 gives 4 / (196 + 4) =
            // 0.02.
            if (previousPacketsReceived != 0) {
                long newlyLost = packetsLost - previousPacketsLost;
                long newlyReceived = (packetsReceived - previousPacketsReceived) + newlyLost;
                if (newlyReceived > 0) {
                    plRatio = ((double) newlyLost) / ((double) (newlyReceived));
                } else {
                    plRatio = 0;
                }
            }
            this.previousPacketsLost = packetsLost;
            this.previousPacketsReceived = packetsReceived;

            // bps calculated using units [s, bits]
            this.bandwidth = (int) (((bytesReceived - previousBytes) * 8) / (timeStamp - previousTimestamp));
            // Example: 50000→62500 bytes over 10 s gives 12500 × 8 / 10 = 10000 bps. If no
            // callback arrived, the time delta is 0 and the double division gives NaN (cast to 0)
            // or Infinity (cast to Integer.MAX_VALUE).
            this.previousTimestamp = timeStamp;
            this.previousBytes = bytesReceived;
        }
    }
}
