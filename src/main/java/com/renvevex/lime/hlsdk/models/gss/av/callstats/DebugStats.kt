/*
 * Holds preformatted stream stats strings and renders them as tab-separated label/value lines; the
 * order is fixed: stream, resolution, FPS, bitrate, then total and recent packet loss.
 */
package com.renvevex.lime.hlsdk.models.gss.av.callstats

class DebugStats(
    val title: String,
    val resolution: String,
    val fps: String,
    val totalPacketLoss: String,
    val recentPacketLoss: String,
    val recentVideoKbps: String
) {
    fun getStringList(): List<String> {
        return mutableListOf<String>().apply {
            add("Stream:\t$title")
            add("Resolution:\t$resolution")
            add("FPS:\t$fps")
            add("Bitrate (kbps):\t$recentVideoKbps")
            add("Packet loss (total):\t$totalPacketLoss")
            add("Packet loss (recent):\t$recentPacketLoss")
        }
    }
}
