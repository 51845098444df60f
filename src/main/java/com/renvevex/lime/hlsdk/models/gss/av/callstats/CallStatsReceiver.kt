/*
 * Collects OpenTok publisher and subscriber stats, samples them once a second on a background
 * thread into rolling histories, and turns the gap between a newest and an earlier sample into
 * bitrate estimates. Listener callbacks only overwrite the "current" snapshots; the sampling loop
 * copies those snapshots into the histories; the diff getters read the histories;
 * getTotalBandwidth combines the diffs of every counted participant. The subscriber snapshot maps
 * are shared between callback threads and the sampling thread under the receiver's own lock.
 * Sampling starts at construction and runs until shutDown.
 */
package com.renvevex.lime.hlsdk.models.gss.av.callstats

import com.opentok.android.PublisherKit
import com.opentok.android.SubscriberKit
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import kotlin.concurrent.thread
import timber.log.Timber

class CallStatsReceiver : PublisherKit.VideoStatsListener, PublisherKit.AudioStatsListener {

    /**
     * Optional; startAnalyzing, stopAnalyzing and onVideoStats reach the analyzer only when it has
     * been set.
     */
    var callStatsAnalyzer: CallStatsAnalyzer? = null
    /**
     * Each entry is one tick's copy of the publisher snapshot, one element per published stream;
     * the diff getters use element 0 of a sample.
     */
    private val publisherVideoStats = mutableListOf<List<OpenTokRawStats>>()
    private val publisherAudioStats = mutableListOf<List<OpenTokRawStats>>()
    /**
     * Keyed by stream id, each list capped at 30 samples by the sampling loop; removeSubscriber
     * does not clear entries here, so a stream's history stays.
     */
    private val subscriberVideoStats = mutableMapOf<String, MutableList<OpenTokRawStats>>()
    private val subscriberAudioStats = mutableMapOf<String, MutableList<OpenTokRawStats>>()
    private var currentPublisherVideoStats = listOf<OpenTokRawStats>()
    private var currentPublisherAudioStats = listOf<OpenTokRawStats>()
    /**
     * Written by subscriber callbacks and copied by the sampling thread, both while holding the
     * receiver's lock.
     */
    private var currentSubscriberVideoStats = mutableMapOf<String, OpenTokRawStats>()
    private var currentSubscriberAudioStats = mutableMapOf<String, OpenTokRawStats>()
    /**
     * Checked once per loop pass, so after shutDown the thread can still run up to one more sleep
     * before exiting.
     */
    private var isRunning = true

    init {
        // Sampling begins as soon as the receiver is built, on its own thread.
        thread(start = true) {
            startStoringStats()
        }
    }

    fun getCurrentSubscriberVideoStats(): MutableMap<String, OpenTokRawStats> {
        return currentSubscriberVideoStats
    }

    /**
     * Swaps in the caller's map instance rather than copying its entries.
     */
    fun setCurrentSubscriberVideoStats(currentSubscriberVideoStats: MutableMap<String, OpenTokRawStats>) {
        this.currentSubscriberVideoStats = currentSubscriberVideoStats
    }

    fun getCurrentSubscriberAudioStats(): MutableMap<String, OpenTokRawStats> {
        return currentSubscriberAudioStats
    }

    fun setCurrentSubscriberAudioStats(currentSubscriberAudioStats: MutableMap<String, OpenTokRawStats>) {
        this.currentSubscriberAudioStats = currentSubscriberAudioStats
    }

    // Samples the current stats once a second, keeping the last 30 samples per stream.
    private fun startStoringStats() {
        // Each tick stores the latest snapshot even if no callback arrived since the last tick, so
        // two equal samples mean no new stats; before any callback the stored sample is an empty
        // list.
        while (isRunning) {
            publisherVideoStats.add(currentPublisherVideoStats)
            while (publisherVideoStats.size > 30) {
                publisherVideoStats.removeAt(0)
            }
            publisherAudioStats.add(currentPublisherAudioStats)
            while (publisherAudioStats.size > 30) {
                publisherAudioStats.removeAt(0)
            }
            // The map is copied under the lock so callbacks can keep writing while this loop runs;
            // an unseen id starts a one-sample list, a known id is appended and trimmed back to
            // 30.
            synchronized(this) { currentSubscriberVideoStats.toMap() }.forEach { (id: String, stats: OpenTokRawStats) ->
                if (subscriberVideoStats.containsKey(id)) {
                    subscriberVideoStats[id]?.add(stats)
                    while (subscriberVideoStats[id]?.size ?: 0 > 30) {
                        subscriberVideoStats[id]?.removeAt(0)
                    }
                } else {
                    subscriberVideoStats[id] = mutableListOf(stats)
                }
            }
            synchronized(this) { currentSubscriberAudioStats.toMap() }.forEach { (id: String, stats: OpenTokRawStats) ->
                if (subscriberAudioStats.containsKey(id)) {
                    subscriberAudioStats[id]?.add(stats)
                    while (subscriberAudioStats[id]?.size ?: 0 > 30) {
                        subscriberAudioStats[id]?.removeAt(0)
                    }
                } else {
                    subscriberAudioStats[id] = mutableListOf(stats)
                }
            }
            Thread.sleep(1000)
        }
    }

    /**
     * Compares the newest sample with the one timeInterval ticks earlier: with 30 samples and
     * timeInterval 5, index 29 against index 24. With fewer than timeInterval + 1 samples it falls
     * back to index 0. Returns null when either chosen sample has no streams; last() needs at
     * least one stored sample.
     */
    fun getPublisherVideoStatsDiff(timeInterval: Int): OpenTokRawStats? {
        Timber.d("andrsdk-150 timeInterval: %s list size: %s", timeInterval, publisherVideoStats.size)
        val newestVideoList = publisherVideoStats.last()
        if (newestVideoList.isEmpty()) {
            return null
        }
        val newest = publisherVideoStats.last()[0]
        return if (publisherVideoStats.size - timeInterval >= 1) {
            val earlier = publisherVideoStats[publisherVideoStats.size - timeInterval - 1]
            if (earlier.isNotEmpty()) {
                OpenTokRawStats.getRawStatsDiff(newest, earlier[0])
            } else {
                null
            }
        } else {
            if (publisherVideoStats[0].isNotEmpty()) {
                val earlier = publisherVideoStats[0][0]
                OpenTokRawStats.getRawStatsDiff(newest, earlier)
            } else {
                null
            }
        }
    }

    /**
     * Same sample choice and null rules as the video diff, over the audio history.
     */
    fun getPublisherAudioStatsDiff(timeInterval: Int): OpenTokRawStats? {
        Timber.d("andrsdk-150 timeInterval: %s list size: %s", timeInterval, publisherAudioStats.size)
        val newestAudioList = publisherAudioStats.last()
        if (newestAudioList.isEmpty()) {
            return null
        }
        val newest = publisherAudioStats.last()[0]
        return if (publisherAudioStats.size - timeInterval >= 1) {
            val earlier = publisherAudioStats[publisherAudioStats.size - timeInterval - 1]
            if (earlier.isNotEmpty()) {
                OpenTokRawStats.getRawStatsDiff(newest, earlier[0])
            } else {
                null
            }
        } else {
            if (publisherAudioStats[0].isNotEmpty()) {
                val earlier = publisherAudioStats[0][0]
                OpenTokRawStats.getRawStatsDiff(newest, earlier)
            } else {
                null
            }
        }
    }

    /**
     * Same index rule as the publisher diffs; null when the stream has no history. With one
     * sample, newest and first are the same entry.
     */
    fun getSubscriberVideoStatsDiff(timeInterval: Int, streamId: String): OpenTokRawStats? {
        return subscriberVideoStats[streamId]?.run {
            return if (isNotEmpty()) {
                val newest = last()
                if (size - timeInterval >= 1) {
                    val earlier = get(size - timeInterval - 1)
                    OpenTokRawStats.getRawStatsDiff(newest, earlier)
                } else {
                    OpenTokRawStats.getRawStatsDiff(newest, first())
                }
            } else {
                null
            }
        }
    }

    fun getSubscriberAudioStatsDiff(timeInterval: Int, streamId: String): OpenTokRawStats? {
        return subscriberAudioStats[streamId]?.run {
            return if (isNotEmpty()) {
                val newest = last()
                if (size - timeInterval >= 1) {
                    val earlier = get(size - timeInterval - 1)
                    OpenTokRawStats.getRawStatsDiff(newest, earlier)
                } else {
                    OpenTokRawStats.getRawStatsDiff(newest, first())
                }
            } else {
                null
            }
        }
    }

    /**
     * Only stops the loop; stored histories and snapshots are kept.
     */
    fun shutDown() {
        isRunning = false
    }

    fun startAnalyzing() {
        callStatsAnalyzer?.startAnalyzing()
    }

    fun stopAnalyzing() {
        callStatsAnalyzer?.stopAnalyzing()
    }

    /**
     * Appends directly, without the 30-sample trim that the sampling loop applies.
     */
    fun addPublisherVideoStats(openTokRawPublisherStats: List<OpenTokRawStats>) {
        publisherVideoStats.add(openTokRawPublisherStats)
    }

    override fun onVideoStats(
        publisherKit: PublisherKit?,
        videoStats: Array<out PublisherKit.PublisherVideoStats>?
    ) {
        // Replaces the whole snapshot with one converted entry per stream in the callback.
        videoStats?.run {
            currentPublisherVideoStats = map {
                OpenTokRawStats.rawStatsFromPublisherVideoStats(it)
            }
        }
        // Only the first stream's stats are forwarded to the analyzer, and only when the
        // conversion yields a value.
        videoStats?.get(0)?.run {
            OpenTokRawStats.rawStatsFromPublisherVideoStats(this)?.run {
                callStatsAnalyzer?.addPublisherVideoStats(this)
            }
        }
    }

    override fun onAudioStats(
        publisherKit: PublisherKit?,
        publisherAudioStats: Array<out PublisherKit.PublisherAudioStats>?
    ) {
        // Audio snapshot is replaced like video but not forwarded to the analyzer.
        publisherAudioStats?.run {
            currentPublisherAudioStats = map {
                OpenTokRawStats.rawStatsFromPublisherAudioStats(it)
            }
        }
    }

    /**
     * Null stats are ignored; the converted value becomes this stream's snapshot and is picked up
     * at the next tick.
     */
    fun onSubscriberVideoStats(streamId: String, subscriberVideoStats: SubscriberKit.SubscriberVideoStats?) {
        subscriberVideoStats?.run {
            val rawStats = OpenTokRawStats.rawStatsFromSubscriberVideoStats(this)
            synchronized(this@CallStatsReceiver) {
                currentSubscriberVideoStats[streamId] = rawStats
            }
        }
    }

    fun onSubscriberAudioStats(streamId: String, subscriberAudioStats: SubscriberKit.SubscriberAudioStats?) {
        subscriberAudioStats?.run {
            val rawStats = OpenTokRawStats.rawStatsFromSubscriberAudioStats(this)
            synchronized(this@CallStatsReceiver) {
                currentSubscriberAudioStats[streamId] = rawStats
            }
        }
    }

    /**
     * Clearing the snapshots stops new samples for the stream; its existing history remains
     * readable.
     */
    fun removeSubscriber(streamId: String) {
        synchronized(this) { currentSubscriberVideoStats.remove(streamId) }
        synchronized(this) { currentSubscriberAudioStats.remove(streamId) }
    }

    /**
     * Each counted participant contributes video plus audio kbps over a five-tick window, but only
     * when both values exist. The smallest sum is returned, or -1 when no participant produced
     * one; e.g. local 840 and a remote at 632 gives 632.
     */
    fun getTotalBandwidth(): Long {
        val numbers = mutableListOf<Long>()

        val localParticipant = HLGssVideoManager.getInstance().localParticipant
        if (shouldCountParticipantBandwidth(localParticipant)) {
            val videoStatsDiff = getPublisherVideoStatsDiff(5)
            val videokbps = videoStatsDiff?.run {
                CallStatsAnalyzer.getVideokbpsFromStatsDiff(this)
            }
            val audioStatsDiff = getPublisherAudioStatsDiff(5)
            val audiokbps = audioStatsDiff?.run {
                CallStatsAnalyzer.getVideokbpsFromStatsDiff(this)
            }
            if (videokbps != null && audiokbps != null) {
                numbers.add(videokbps + audiokbps)
            }
        }

        HLGssVideoManager.getInstance().remoteParticipants.forEach {
            if (shouldCountParticipantBandwidth(it)) {
                val videoStatsDiff = getSubscriberVideoStatsDiff(5, it.openTokStreamId)
                val videokbps = videoStatsDiff?.run {
                    CallStatsAnalyzer.getVideokbpsFromStatsDiff(this)
                }
                val audioStatsDiff = getSubscriberAudioStatsDiff(5, it.openTokStreamId)
                val audiokbps = audioStatsDiff?.run {
                    CallStatsAnalyzer.getVideokbpsFromStatsDiff(this)
                }
                if (videokbps != null && audiokbps != null) {
                    numbers.add(videokbps + audiokbps)
                }
            }
        }
        // Ascending sort puts the minimum at index 0.
        if (numbers.size > 0) {
            numbers.sort()
            Timber.d("total bandwidth numbers %s", numbers)
            return numbers[0]
        }
        return -1L
    }

    /**
     * A participant counts only with the camera on and a participant id different from the
     * manager's observerId.
     */
    private fun shouldCountParticipantBandwidth(stateParticipant: StateParticipant): Boolean {
        return if (HLGssVideoManager.getInstance().isStateParticipantCameraOn(stateParticipant) && stateParticipant.participantId != HLGssVideoManager.getInstance().observerId) {
            true
        } else false
    }
}
