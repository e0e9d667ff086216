package pro.norritix.shared

import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCStatsType
import dev.onvoid.webrtc.media.MediaType
import java.util.Timer
import kotlin.concurrent.timer

/** Video codec preference and a periodic video stats log for a peer connection. */
object VideoQuality {
    /** Preferred video codecs, best first; the others keep the factory's order behind them. */
    private val PREFERRED = listOf("VP8", "VP9", "H264", "AV1")
    private const val STATS_PERIOD_MS = 10_000L

    /** Puts [PREFERRED] first on every video transceiver of [pc]; without a factory or a
     *  connection nothing changes. */
    fun preferCodecs(factory: PeerConnectionFactory?, pc: RTCPeerConnection?, tag: String) {
        if (factory == null || pc == null) return
        runCatching {
            val codecs = factory.getRtpReceiverCapabilities(MediaType.VIDEO).codecs
            val ordered = codecs.sortedBy { c ->
                PREFERRED.indexOf(c.name.uppercase()).let { if (it < 0) PREFERRED.size else it }
            }
            pc.transceivers
                .filter { runCatching { it.receiver.track?.kind == "video" }.getOrDefault(false) }
                .forEach { it.setCodecPreferences(ordered) }
        }.onFailure { Log.w(tag, "codec preference failed: ${it.message}") }
    }

    /** Logs the video send/receive stats of the connection [pc] returns, every 10 s, until the
     *  caller cancels the timer; a tick without a connection logs nothing. */
    fun startStatsLog(tag: String, pc: () -> RTCPeerConnection?): Timer =
        timer("video-stats", daemon = true, initialDelay = STATS_PERIOD_MS, period = STATS_PERIOD_MS) {
            val peer = pc() ?: return@timer
            runCatching {
                peer.getStats { report ->
                    report.stats.values
                        .filter { (it.type == RTCStatsType.OUTBOUND_RTP || it.type == RTCStatsType.INBOUND_RTP) &&
                            it.attributes["kind"] == "video" }
                        .forEach { s ->
                            val a = s.attributes
                            val dir = if (s.type == RTCStatsType.OUTBOUND_RTP) "out" else "in"
                            Log.i(tag, "video $dir: ${a["frameWidth"] ?: "-"}x${a["frameHeight"] ?: "-"} " +
                                "@${a["framesPerSecond"] ?: "-"}fps bytes=${a["bytesSent"] ?: a["bytesReceived"] ?: "-"}" +
                                (a["qualityLimitationReason"]?.let { " limit=$it" } ?: "") +
                                (a["packetsLost"]?.let { " lost=$it" } ?: ""))
                        }
                }
            }.onFailure { Log.w(tag, "stats failed: ${it.message}") }
        }
}
