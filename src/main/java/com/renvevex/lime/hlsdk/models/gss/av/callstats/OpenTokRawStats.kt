/*
 * Turns OpenTok publisher and subscriber audio or video stats into one common record of a
 * timestamp and cumulative byte, lost-packet and packet counters. Records can then be ordered by
 * time, and getRawStatsDiff subtracts one snapshot from another to give the change over an
 * interval. For subscriber stats, the received counts are stored in the bytesSent and packetsSent
 * fields.
 */
package com.renvevex.lime.hlsdk.models.gss.av.callstats

import com.opentok.android.PublisherKit
import com.opentok.android.SubscriberKit

/**
 * Ordering looks only at timeStamp, so two snapshots with the same timestamp but different
 * counters compare as 0 even though data-class equals says they differ.
 */
data class OpenTokRawStats (val timeStamp: Double, val bytesSent: Long, val packetsLost: Long, val packetsSent: Long) : Comparable<OpenTokRawStats> {
    companion object {
        fun rawStatsFromPublisherVideoStats(publisherVideoStats: PublisherKit.PublisherVideoStats) : OpenTokRawStats {
            return OpenTokRawStats(
                publisherVideoStats.timeStamp,
                publisherVideoStats.videoBytesSent,
                publisherVideoStats.videoPacketsLost,
                publisherVideoStats.videoPacketsSent)
        }

        fun rawStatsFromPublisherAudioStats(publisherAudioStats: PublisherKit.PublisherAudioStats) : OpenTokRawStats {
            return OpenTokRawStats(
                publisherAudioStats.timeStamp,
                publisherAudioStats.audioBytesSent,
                publisherAudioStats.audioPacketsLost,
                publisherAudioStats.audioPacketsSent)
        }

        /**
         * Bytes and packets received go into bytesSent and packetsSent, so later code reads them
         * as the stream's traffic whichever direction it flows.
         */
        fun rawStatsFromSubscriberVideoStats(subscriberVideoStats: SubscriberKit.SubscriberVideoStats) : OpenTokRawStats {
            return OpenTokRawStats(
                subscriberVideoStats.timeStamp,
                subscriberVideoStats.videoBytesReceived,
                subscriberVideoStats.videoPacketsLost,
                subscriberVideoStats.videoPacketsReceived)
        }

        fun rawStatsFromSubscriberAudioStats(subscriberAudioStats: SubscriberKit.SubscriberAudioStats) : OpenTokRawStats {
            return OpenTokRawStats(
                subscriberAudioStats.timeStamp,
                subscriberAudioStats.audioBytesReceived,
                subscriberAudioStats.audioPacketsLost,
                subscriberAudioStats.audioPacketsReceived)
        }

        /**
         * Subtracts field by field, newer minus older. For example, timestamps 3000 and 1000 with
         * bytes 50000 and 20000 give 2000 and 30000. Swapping the arguments makes every field
         * negative.
         */
        fun getRawStatsDiff(newerStats: OpenTokRawStats, olderStats: OpenTokRawStats) : OpenTokRawStats {
            return OpenTokRawStats(
                newerStats.timeStamp - olderStats.timeStamp,
                newerStats.bytesSent - olderStats.bytesSent,
                newerStats.packetsLost - olderStats.packetsLost,
                newerStats.packetsSent - olderStats.packetsSent)

        }
    }

    /**
     * A NaN timestamp is neither equal nor greater, so this returns -1 for it.
     */
    override fun compareTo(other: OpenTokRawStats): Int {
        return if (timeStamp == other.timeStamp) 0 else (if (timeStamp > other.timeStamp) 1 else -1)
    }

    /**
     * Each field is written on its own line as a label, a tab and the value.
     */
    override fun toString(): String {
        var stringToReturn = ""
        stringToReturn += String.format("timeStamp:\t%s\n", timeStamp)
        stringToReturn += String.format("bytesSent:\t%s\n", bytesSent)
        stringToReturn += String.format("packetsLost:\t%s\n", packetsLost)
        stringToReturn += String.format("packetsSent:\t%s\n", packetsSent)

        return stringToReturn
    }
}
