/*
 * Runs one leg of a group mesh call: start builds the peer connection from the ICE server configs,
 * attaches the shared audio track and the optional video track, and sends an offer only when
 * acting as caller. Remote offers, answers and ICE candidates come in through the handle methods,
 * and local SDP and candidates go out through onLocalSignal. An offer that arrives before start is
 * held under lock and applied at the end of start. Remote candidates are queued until a remote
 * description has been set, and then drained. stop cancels the stats timer, closes the connection
 * and clears both queues.
 */
package pro.norritix.shared

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceServer
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCPeerConnectionState
import dev.onvoid.webrtc.RTCRtpTransceiver
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import dev.onvoid.webrtc.media.video.VideoTrack
import org.json.JSONObject
import java.util.Timer

/**
 * One WebRTC leg of a group mesh call : the peer connection to ONE other
 * participant [remoteNorritixId], using the shared [MeshMedia] (audio +
 * optional video). Signalling goes out as GROUP_CALL_OFFER / _ANSWER /
 * _CANDIDATE through the callbacks :
 *
 *  - [onLocalSignal] : local SDP / ICE ready to ship (verb + payload) ;
 *  - [onRemoteVideoTrack] : this leg's remote video track ;
 *  - [onConnected] : the connection reached CONNECTED.
 */
class GroupPeerConnection(
    private val media: MeshMedia,
    val remoteNorritixId: String,
    private val asCaller: Boolean,
) {
    /**
     * Receives GROUP_CALL_OFFER or GROUP_CALL_ANSWER with an "sdp" key, or GROUP_CALL_CANDIDATE
     * with "candidate", "sdpMid" and "sdpMLineIndex".
     */
    var onLocalSignal: ((verb: String, data: JSONObject) -> Unit)? = null
    var onRemoteVideoTrack: ((VideoTrack) -> Unit)? = null
    var onConnected: (() -> Unit)? = null

    private var pc: RTCPeerConnection? = null
    private val queuedRemoteCandidates = mutableListOf<RTCIceCandidate>()
    /**
     * Becomes true only inside a successful setRemoteDescription callback, for either an offer or
     * an answer. Until then handleRemoteCandidate queues instead of adding.
     */
    @Volatile private var remoteSet = false
    /**
     * Guarded by lock and holds a single offer, so a second early offer overwrites the first.
     */
    private var pendingOffer: String? = null
    private val lock = Any()
    private var statsTimer: Timer? = null

    fun start(iceServers: List<SouverainsApi.IceServerConfig>) {
        val conf = RTCConfiguration().apply {
            this.iceServers = iceServers.map { s ->
                RTCIceServer().apply {
                    urls = s.urls
                    username = s.username
                    password = s.credential
                }
            }
        }
        // The observer forwards every local candidate and logs each state change. It fires
        // onConnected only on CONNECTED and passes on only tracks that are VideoTracks.
        val created = media.factory.createPeerConnection(conf, object : PeerConnectionObserver {
            override fun onIceCandidate(c: RTCIceCandidate) {
                onLocalSignal?.invoke("GROUP_CALL_CANDIDATE", JSONObject()
                    .put("candidate", c.sdp)
                    .put("sdpMid", c.sdpMid)
                    .put("sdpMLineIndex", c.sdpMLineIndex))
            }
            override fun onConnectionChange(state: RTCPeerConnectionState) {
                Log.i(TAG, "leg ${remoteNorritixId.take(6)} → $state")
                if (state == RTCPeerConnectionState.CONNECTED) onConnected?.invoke()
            }
            override fun onTrack(transceiver: RTCRtpTransceiver) {
                (transceiver.receiver?.track as? VideoTrack)?.let { onRemoteVideoTrack?.invoke(it) }
            }
        })
        // When creation fails, pc stays null and start returns before draining pendingOffer. Later
        // handle and offer calls then return early or queue.
        if (created == null) {
            Log.e(TAG, "createPeerConnection failed for ${remoteNorritixId.take(6)}")
            return
        }
        pc = created
        // Audio and video share the stream id "g_stream0".
        created.addTrack(media.audioTrack, listOf("g_stream0"))
        media.videoTrack?.let { created.addTrack(it, listOf("g_stream0")) }
        // Codec preference and periodic stats logging for this leg.
        VideoQuality.preferCodecs(media.factory, pc, "SouverainsGroupCall[${remoteNorritixId.take(6)}]")
        statsTimer = VideoQuality.startStatsLog("SouverainsGroupCall[${remoteNorritixId.take(6)}]") { pc }
        if (asCaller) createOffer()
        // An offer that arrived before the peer connection existed is
        // applied now that it is up.
        val queued = synchronized(lock) { pendingOffer.also { pendingOffer = null } }
        if (queued != null) {
            Log.i(TAG, "leg ${remoteNorritixId.take(6)}: applying the offer that arrived early")
            applyRemoteOffer(queued)
        }
    }

    private fun createOffer() {
        val connection = pc ?: return
        connection.createOffer(RTCOfferOptions(), object : CreateSessionDescriptionObserver {
            override fun onSuccess(desc: RTCSessionDescription) {
                // The offer is signalled at once, without waiting for setLocalDescription to
                // finish; a failure there is only logged.
                pc?.setLocalDescription(desc, setObserver("setLocal(offer)"))
                onLocalSignal?.invoke("GROUP_CALL_OFFER", JSONObject().put("sdp", desc.sdp))
            }
            override fun onFailure(error: String) {
                Log.e(TAG, "createOffer failed: $error")
            }
        })
    }

    /**
     * Swaps the track on this leg's outgoing video sender.
     */
    fun replaceVideoTrack(track: VideoTrack?) {
        // Picks the first sender whose track kind is "video", counting a throwing accessor as not
        // video. With no such sender the call does nothing.
        val sender = pc?.senders?.firstOrNull {
            runCatching { it.track?.kind == "video" }.getOrDefault(false)
        } ?: return
        runCatching { sender.replaceTrack(track) }.onFailure { e ->
            Log.w(TAG, "leg ${remoteNorritixId.take(6)}: replaceTrack failed: ${e.message}")
        }
    }

    /**
     * Applies the screen-share send profile (SCREEN_MAX_BITRATE, SCREEN_FPS)
     * to this leg's video sender ; `false` clears both caps.
     */
    fun setScreenParameters(screen: Boolean) {
        val sender = pc?.senders?.firstOrNull {
            runCatching { it.track?.kind == "video" }.getOrDefault(false)
        } ?: return
        runCatching {
            val params = sender.parameters
            // A bare return inside this inline lambda leaves setScreenParameters without writing
            // anything back.
            val encodings = params.encodings ?: return
            // With screen=true each encoding gets maxBitrate 1500000 and maxFramerate 15.0. With
            // false both become null, which removes the caps.
            encodings.forEach { enc ->
                enc.maxBitrate = if (screen) SCREEN_MAX_BITRATE else null
                enc.maxFramerate = if (screen) SCREEN_FPS.toDouble() else null
            }
            // The edits act on the fetched parameters object, so they take effect only once it is
            // assigned back to the sender.
            sender.parameters = params
        }.onFailure { e ->
            Log.w(TAG, "leg ${remoteNorritixId.take(6)}: screen parameters not applied: ${e.message}")
        }
    }

    fun handleRemoteOffer(sdp: String) {
        // The pc check runs under the same lock that start uses to take pendingOffer.
        synchronized(lock) {
            if (pc == null) { pendingOffer = sdp; return } // queued for start()
        }
        applyRemoteOffer(sdp)
    }

    private fun applyRemoteOffer(sdp: String) {
        val connection = pc ?: return
        connection.setRemoteDescription(RTCSessionDescription(RTCSdpType.OFFER, sdp),
            object : SetSessionDescriptionObserver {
                override fun onSuccess() {
                    remoteSet = true
                    // Queued candidates are added before the answer is created, since only now
                    // does the connection accept them.
                    drainCandidates()
                    // Codec preference applied again before answering.
                    VideoQuality.preferCodecs(media.factory, pc, "SouverainsGroupCall[${remoteNorritixId.take(6)}]")
                    // The answer is sent right after createAnswer succeeds, without waiting for
                    // setLocalDescription.
                    pc?.createAnswer(RTCAnswerOptions(), object : CreateSessionDescriptionObserver {
                        override fun onSuccess(answer: RTCSessionDescription) {
                            pc?.setLocalDescription(answer, setObserver("setLocal(answer)"))
                            onLocalSignal?.invoke("GROUP_CALL_ANSWER",
                                JSONObject().put("sdp", answer.sdp))
                        }
                        override fun onFailure(error: String) {
                            Log.e(TAG, "createAnswer failed: $error")
                        }
                    })
                }
                override fun onFailure(error: String) {
                    Log.e(TAG, "setRemote(offer) failed: $error")
                }
            })
    }

    /**
     * Returns silently if there is no connection; the answer is not queued the way an early offer
     * is.
     */
    fun handleRemoteAnswer(sdp: String) {
        val connection = pc ?: return
        connection.setRemoteDescription(RTCSessionDescription(RTCSdpType.ANSWER, sdp),
            object : SetSessionDescriptionObserver {
                override fun onSuccess() {
                    remoteSet = true
                    drainCandidates()
                }
                override fun onFailure(error: String) {
                    Log.e(TAG, "setRemote(answer) failed: $error")
                }
            })
    }

    fun handleRemoteCandidate(sdp: String, sdpMid: String?, sdpMLineIndex: Int) {
        val cand = RTCIceCandidate(sdpMid, sdpMLineIndex, sdp)
        // The check and the add share the lock that drainCandidates holds. A candidate queued here
        // is therefore either drained or seen after remoteSet is already true.
        synchronized(queuedRemoteCandidates) {
            if (!remoteSet) {
                queuedRemoteCandidates.add(cand)
                return
            }
        }
        // A failure to add the candidate is discarded.
        runCatching { pc?.addIceCandidate(cand) }
    }

    private fun drainCandidates() {
        synchronized(queuedRemoteCandidates) {
            // Each candidate is added on its own, so one failure does not stop the rest.
            queuedRemoteCandidates.forEach { c -> runCatching { pc?.addIceCandidate(c) } }
            queuedRemoteCandidates.clear()
        }
    }

    /**
     * Clears every piece of per-leg state. After this, handleRemoteOffer queues again and remote
     * candidates are queued until a remote description is set.
     */
    fun stop() {
        runCatching { statsTimer?.cancel() }
        statsTimer = null
        synchronized(lock) { pendingOffer = null }
        runCatching { pc?.close() }
        pc = null
        remoteSet = false
        synchronized(queuedRemoteCandidates) { queuedRemoteCandidates.clear() }
    }

    /**
     * Shared by both setLocalDescription calls: success is ignored and failure is logged under the
     * given label.
     */
    private fun setObserver(label: String) = object : SetSessionDescriptionObserver {
        override fun onSuccess() {}
        override fun onFailure(error: String) {
            Log.e(TAG, "$label failed: $error")
        }
    }

    companion object {
        private const val TAG = "SouverainsGroupCall"

        // Send profile for screen share on each mesh leg.
        const val SCREEN_MAX_SIZE = 1920
        const val SCREEN_FPS = 15
        /**
         * WebRTC encoding maxBitrate is in bits per second, so this caps screen share at 1.5 Mbps.
         */
        const val SCREEN_MAX_BITRATE = 1500000
    }
}
