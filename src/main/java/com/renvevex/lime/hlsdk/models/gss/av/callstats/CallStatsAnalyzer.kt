/*
 * Samples the publisher's video statistics on a background thread and turns each sample into a
 * publish quality recommendation. A loop polls the stats receiver for a diff every 5 seconds for
 * three rounds, then every 10 seconds. From each diff it computes kbps and the packet loss
 * fraction. It then posts to the main thread, where the recommendation tier is chosen and
 * previousPublisherVideoStats advances to the latest sample fed in by addPublisherVideoStats.
 * startAnalyzing and stopAnalyzing control the loop through isAnalyzing, and a thread identity
 * check lets a new start retire an older loop.
 */
package com.renvevex.lime.hlsdk.models.gss.av.callstats

import kotlin.concurrent.thread

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import timber.log.Timber

class CallStatsAnalyzer(private val publishRecommendationListener: PublishRecommendationListener,
                        private val callStatsReceiver: CallStatsReceiver) {

    var isAnalyzing = false

    private var previousPublisherVideoStats = OpenTokRawStats(0.0, 0, 0, 0)
    private var latestPublisherVideoStats = OpenTokRawStats(0.0, 0, 0, 0)

    private var analyzeInterval: Long = RAMP_UP_INTERVAL

    @Volatile
    private var analyzerThread: Thread? = null

    fun addPublisherVideoStats(openTokRawPublisherStats: OpenTokRawStats) {
        // A zero timestamp marks the reset state, so the first sample after construction or
        // stopAnalyzing also seeds the baseline.
        if (previousPublisherVideoStats.timeStamp == 0.0) {
            previousPublisherVideoStats=openTokRawPublisherStats
        }
        latestPublisherVideoStats = openTokRawPublisherStats
    }

    fun startAnalyzing(){
        Timber.d("andrsdk-150>>> start analyzing")
        if (!isAnalyzing) {
            isAnalyzing = true
            analyzeInterval = RAMP_UP_INTERVAL
            // The thread is stored before it starts, so the loop's identity check sees itself as
            // the current analyzer.
            val newThread = thread(start = false) { getPublisherVideoKiloBitsPerSecond() }
            analyzerThread = newThread
            newThread.start()
        }
    }

    fun stopAnalyzing(){
        Timber.d("andrsdk-150>>> stop analyzing")
        // The running thread is not interrupted; it exits after its current sleep, when it next
        // checks isAnalyzing.
        isAnalyzing = false
        previousPublisherVideoStats = OpenTokRawStats(0.0, 0, 0, 0)
        latestPublisherVideoStats = OpenTokRawStats(0.0, 0, 0, 0)
    }

    private fun getPublisherVideoKiloBitsPerSecond(){
        // Waits one ramp-up interval before the first poll, so stats can accumulate.
        Thread.sleep(RAMP_UP_INTERVAL)
        var rampUpCount = 0
        // If stop and start happen during a sleep, analyzerThread points at the new thread and
        // this older loop ends.
        while (isAnalyzing && Thread.currentThread() === analyzerThread) {
            // The interval is passed in whole seconds, so 5 during ramp-up and 10 afterwards. A
            // null diff skips reporting for that round.
            var newStatsDiff = callStatsReceiver.getPublisherVideoStatsDiff(
                    (analyzeInterval / 1000).toInt())

            if (newStatsDiff != null) {
                val currentKbps = getVideokbpsFromStatsDiff(newStatsDiff!!)
                val currentPercentPacketLoss = getPercentPacketLossFromStatsDiff(newStatsDiff)

                // Reporting and the baseline update both run on the main thread, so previous moves
                // to latest only after each report.
                CoroutineScope(Dispatchers.Main).launch {
                    reportNetworkQuality(currentKbps, currentPercentPacketLoss)
                    previousPublisherVideoStats = latestPublisherVideoStats
                }
            }

            Thread.sleep(analyzeInterval)
            if (Thread.currentThread() !== analyzerThread) break
            // after three ramp-up rounds, switch to the stable interval
            if (analyzeInterval == RAMP_UP_INTERVAL) {
                rampUpCount++
                if (rampUpCount > 2) {
                    analyzeInterval = STABLE_INTERVAL
                    rampUpCount = 0
                }
            }
        }
    }

    private fun reportNetworkQuality(kbps: Long, percentPacketLoss: Float) {
        Timber.d("andrsdk-150>>> reportNetworkQuality current kbps: %s current percentPacketLoss: %s", kbps, percentPacketLoss)
        // Cumulative loss from the latest sample, for example 3 lost of 300 sent gives "3 / 1.0%".
        val packetsLostAndPercent = String.format("%s / %s%%", latestPublisherVideoStats.packetsLost, ((latestPublisherVideoStats.packetsLost.toFloat() / latestPublisherVideoStats.packetsSent.toFloat()) * 100))
        // Loss since the baseline; percentPacketLoss arrives as a fraction and is scaled to
        // percent here.
        val currentPacketsLostAndPercent = String.format("%s / %s%%", latestPublisherVideoStats.packetsLost - previousPublisherVideoStats.packetsLost, percentPacketLoss * 100)



        val stats = DebugStats("", "", "", packetsLostAndPercent, currentPacketsLostAndPercent, kbps.toString())
        // Tiers are checked from best to worst. For example, 320 kbps with 0.02 loss fails HIGH
        // because the loss is above 0.01, and lands in MEDIUM.
        if (kbps >= HL_TOK_STATS_BANDWIDTH_720P_GOOD &&
                percentPacketLoss <= HL_TOK_STATS_PACKET_LOSS_GOOD) {
            publishRecommendationListener.onPublishRecommendation(PublishRecommendation.HIGH, stats)
        } else if (kbps >= HL_TOK_STATS_BANDWIDTH_480P_GOOD &&
                percentPacketLoss <= HL_TOK_STATS_PACKET_LOSS_ACCEPTABLE) {
            publishRecommendationListener.onPublishRecommendation(PublishRecommendation.MEDIUM, stats)
        } else if (kbps > HL_TOK_STATS_BANDWIDTH_240P_GOOD &&
                percentPacketLoss <= HL_TOK_STATS_PACKET_LOSS_ACCEPTABLE) {
            publishRecommendationListener.onPublishRecommendation(PublishRecommendation.LOW, stats)
        } else if (kbps > HL_TOK_STATS_BANDWIDTH_120P_GOOD &&
                percentPacketLoss <= HL_TOK_STATS_PACKET_LOSS_ACCEPTABLE) {
            publishRecommendationListener.onPublishRecommendation(PublishRecommendation.LOWEST, stats)
        } else {
            publishRecommendationListener.onPublishRecommendation(PublishRecommendation.AUDIO_ONLY, stats)
        }
    }

    companion object {

        private const val RAMP_UP_INTERVAL: Long = 5000// 5 seconds
        private const val STABLE_INTERVAL: Long = 10000// 10 seconds

        private const val HL_TOK_STATS_BANDWIDTH_720P_GOOD = 500
        private const val HL_TOK_STATS_BANDWIDTH_480P_GOOD = 300
        private const val HL_TOK_STATS_BANDWIDTH_240P_GOOD = 150
        private const val HL_TOK_STATS_BANDWIDTH_120P_GOOD = 75

        private const val HL_TOK_STATS_PACKET_LOSS_GOOD = 0.01            // 1% is good
        private const val HL_TOK_STATS_PACKET_LOSS_ACCEPTABLE = 0.05      // 5% is acceptable
        private const val HL_TOK_STATS_PACKET_LOSS_BAD = 0.10             // above 10% is bad

        fun getVideokbpsFromStatsDiff(statsDiff: OpenTokRawStats): Long {
            // Bytes become kilobits per second using a millisecond span. For example, 640000 bytes
            // over 10000 ms gives 5120000 bits, 5000 kilobits, divided by 10 s, giving 500.
            return (statsDiff.bytesSent * 8 / 1024 / (statsDiff.timeStamp / 1000)).toLong()
        }

        fun getPercentPacketLossFromStatsDiff(statsDiff: OpenTokRawStats): Float {
            // Returns a fraction, not a percent. When packetsSent is 0 the result is NaN or
            // infinite, so every threshold check fails and AUDIO_ONLY is chosen.
            return statsDiff.packetsLost.toFloat() / statsDiff.packetsSent.toFloat()
        }

    }
}
