package pro.norritix.shared

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceServer
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCPeerConnectionState
import dev.onvoid.webrtc.RTCRtpTransceiver
import dev.onvoid.webrtc.RTCRtpTransceiverDirection
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.RTCSignalingState
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import dev.onvoid.webrtc.media.audio.AudioDeviceModule
import dev.onvoid.webrtc.media.audio.AudioOptions
import dev.onvoid.webrtc.media.audio.AudioTrack
import dev.onvoid.webrtc.media.MediaDevices
import dev.onvoid.webrtc.media.video.VideoDesktopSource
import dev.onvoid.webrtc.media.video.VideoDeviceSource
import dev.onvoid.webrtc.media.video.VideoTrack

import org.json.JSONObject
import java.util.Timer

/**
 * WebRTC call (audio, optional camera and screen share) using the desktop JVM
 * WebRTC library (webrtc-java). ICE servers (STUN/TURN) are passed into [start].
 */
class NorritixCallClient {

    var onLocalSignal: ((type: String, content: JSONObject) -> Unit)? = null
    var onConnected: (() -> Unit)? = null
    var onFailed: (() -> Unit)? = null

    /** Remote video track arrived. */
    var onRemoteVideoTrack: ((VideoTrack) -> Unit)? = null
    /** Whether the remote side currently sends video, derived from its SDP. */
    var onRemoteCamera: ((Boolean) -> Unit)? = null

    var localVideoTrack: VideoTrack? = null
        private set
    var cameraOn = false
        private set
    private var isCaller = false

    /** A renegotiation that could not run yet; retried once stable. */
    @Volatile
    private var renegotiationPending = false

    private var adm: AudioDeviceModule? = null
    private var factory: PeerConnectionFactory? = null
    private var pc: RTCPeerConnection? = null
    private var audioTrack: AudioTrack? = null
    private var videoSource: VideoDeviceSource? = null

    private val queuedRemoteCandidates = mutableListOf<RTCIceCandidate>()
    @Volatile
    private var remoteSet = false

    private var statsTimer: Timer? = null

    /** Set once [start] has run to its end; until then a remote offer waits in [CallManager.earlyOffer]. */
    @Volatile
    var started = false
        private set

    fun start(asCaller: Boolean, video: Boolean, iceServers: List<SouverainsApi.IceServerConfig>) {
        isCaller = asCaller
        val module = AudioDeviceModule()
        adm = module
        // Pin the OS-default render and capture devices explicitly, and log what
        // was selected so a silent call is diagnosable.
        runCatching {
            val renders = MediaDevices.getAudioRenderDevices()
            val defaultRender = MediaDevices.getDefaultAudioRenderDevice()
            Log.i(TAG, "audio out devices: ${renders.joinToString { it.name }} → default '${defaultRender?.name}'")
            val captures = MediaDevices.getAudioCaptureDevices()
            val defaultCap = MediaDevices.getDefaultAudioCaptureDevice()
            Log.i(TAG, "audio in devices: ${captures.joinToString { it.name }} → default '${defaultCap?.name}'")
            if (defaultRender != null) module.setPlayoutDevice(defaultRender)
            if (defaultCap != null) module.setRecordingDevice(defaultCap)
        }.onFailure { Log.w(TAG, "audio device selection failed: ${it.message}") }
        // The factory is built on this module, so the device choices above apply to the call.
        val f = PeerConnectionFactory(module).also { factory = it }

        val cfg = RTCConfiguration().apply {
            this.iceServers = iceServers.map { s ->
                RTCIceServer().apply { urls = s.urls; username = s.username; password = s.credential }
            }
        }
        val peer = f.createPeerConnection(cfg, object : PeerConnectionObserver {
            override fun onIceCandidate(c: RTCIceCandidate) {
                onLocalSignal?.invoke("CALL_CANDIDATE", JSONObject()
                    .put("candidate", c.sdp)
                    .put("sdpMid", c.sdpMid)
                    .put("sdpMLineIndex", c.sdpMLineIndex))
            }
            override fun onConnectionChange(state: RTCPeerConnectionState) {
                Log.i(TAG, "connection → $state")
                when (state) {
                    // Only CONNECTED and FAILED reach the callbacks. A disconnected state is just
                    // logged.
                    RTCPeerConnectionState.CONNECTED -> onConnected?.invoke()
                    RTCPeerConnectionState.FAILED -> onFailed?.invoke()
                    else -> {}
                }
            }
            override fun onTrack(transceiver: RTCRtpTransceiver) {
                // Only remote video tracks are reported. Audio tracks are not passed on.
                val track = transceiver.receiver?.track
                if (track is VideoTrack) {
                    Log.i(TAG, "remote video track arrived")
                    onRemoteVideoTrack?.invoke(track)
                }
            }
        })
        // On failure, the audio module and the factory stay assigned. stop() disposes them.
        if (peer == null) {
            Log.e(TAG, "createPeerConnection failed")
            onFailed?.invoke()
            return
        }
        pc = peer

        audioTrack = f.createAudioTrack("audio0", f.createAudioSource(AudioOptions().apply {
            echoCancellation = true; autoGainControl = true; noiseSuppression = true; highpassFilter = true
        }))
        // Audio is added before the first offer, so that offer already carries the audio section.
        peer.addTrack(audioTrack, listOf("stream0"))
        boostSpeaker(module)

        // The camera is started before preferCodecs and createOffer, so the first offer includes
        // video.
        if (video) startCamera()
        VideoQuality.preferCodecs(f, pc, TAG)
        statsTimer = VideoQuality.startStatsLog(TAG) { pc }
        if (asCaller) createOffer()
        started = true
    }

    /** Start the camera as the call's video track (1280x640). */
    private fun startCamera() {
        runCatching {
            val f = factory ?: return
            val opened = Cameras.open(preferredWidth = 1280, preferredHeight = 640)
                ?: error("no camera responded")
            videoSource = opened.source
            localVideoTrack = f.createVideoTrack("video0", opened.source)
            pc!!.addTrack(localVideoTrack, listOf("stream0"))
            cameraOn = true
            Log.i(TAG, "video call camera: '${opened.device.name}'")
        }.onFailure { Log.e(TAG, "camera start failed: ${it.message}") }
    }

    /**
     * Turn the camera on/off mid-call and renegotiate.
     *
     * @return the local track to render (null when off)
     */
    fun setCamera(on: Boolean): VideoTrack? {
        val peer = pc
        val f = factory ?: return localVideoTrack
        // The screen share and the camera use the same video sender: end the
        // share first, then start the camera.
        if (on && screenSharing) endScreenShare(restoreCamera = false, renegotiateAfter = false)
        // This check comes after ending any share. The share had already released the camera and
        // set cameraOn to false, so the camera opens below, and the single renegotiation at the
        // end covers both changes.
        if (on == cameraOn) return localVideoTrack

        // The video transceiver is found by its receiver's track, because the sender's track is
        // null whenever the camera and the share are both off.
        val videoTx = peer?.transceivers?.firstOrNull {
            runCatching { it.receiver.track?.kind == "video" }.getOrDefault(false)
        }
        if (on) {
            val track = runCatching {
                val opened = Cameras.open(preferredWidth = 1280, preferredHeight = 640)
                    ?: error("no camera responded")
                videoSource = opened.source
                f.createVideoTrack("video0", opened.source)
            }.onFailure { Log.e(TAG, "camera start failed: ${it.message}") }.getOrNull()
                ?: return null
            // Reusing the existing transceiver keeps one video m-section, so repeated on/off
            // toggles never add sections.
            if (videoTx != null) {
                runCatching { videoTx.sender.replaceTrack(track) }
                runCatching { videoTx.direction = RTCRtpTransceiverDirection.SEND_RECV }
            } else {
                peer?.addTrack(track, listOf("stream0"))
                VideoQuality.preferCodecs(factory, peer, TAG)
            }
            localVideoTrack = track
            cameraOn = true
        } else {
            // Clearing the track and switching to recvonly keeps the section. The remote then
            // reads recvonly from our SDP as "camera off".
            runCatching { videoTx?.sender?.replaceTrack(null) }
            runCatching { videoTx?.direction = RTCRtpTransceiverDirection.RECV_ONLY }
            val src = videoSource
            val trk = localVideoTrack
            // The fields are cleared before disposal, so no later call reaches a disposed source
            // or track.
            videoSource = null
            localVideoTrack = null
            disposeWebrtc { runCatching { src?.stop() }; runCatching { src?.dispose() }; runCatching { trk?.dispose() } }
            cameraOn = false
        }
        renegotiate()
        return localVideoTrack
    }

    /**
     * Switch the sender to another camera. Opens the target first; only a working
     * target replaces the live one — if it cannot open, the current camera keeps
     * sending untouched and this returns null.
     *
     * @return the new local track, or null if that camera could not replace the current one.
     */
    fun switchCamera(name: String): VideoTrack? {
        val f = factory ?: return localVideoTrack
        if (!cameraOn) return null
        val opened = Cameras.open(name, preferredWidth = 1280, preferredHeight = 640)
        if (opened == null) {
            Log.w(TAG, "switch camera: '$name' did not open — keeping the current one")
            return null
        }
        // replaceTrack needs no renegotiation, so none is issued here. The old capture is disposed
        // only after the sender points at the new track.
        val newTrack = f.createVideoTrack("video0", opened.source)
        val sender = pc?.transceivers
            ?.firstOrNull { runCatching { it.receiver.track?.kind == "video" }.getOrDefault(false) }?.sender
        runCatching { sender?.replaceTrack(newTrack) }
            .onFailure { Log.w(TAG, "switch camera: replaceTrack failed: ${it.message}") }
        val oldSrc = videoSource; val oldTrk = localVideoTrack
        videoSource = opened.source; localVideoTrack = newTrack
        disposeWebrtc { runCatching { oldSrc?.stop() }; runCatching { oldSrc?.dispose() }; runCatching { oldTrk?.dispose() } }
        Log.i(TAG, "video call camera switched to '${opened.device.name}'")
        return newTrack
    }

    // ── Screen share ─────────────────────────────────────────────────────────
    //
    // The desktop capture is sent on the call's video sender, capped at
    // 15 fps / 1920 px; capture and track are disposed together, and both are
    // torn down in stop().

    /** Screen is being sent into the call right now. */
    @Volatile
    var screenSharing = false
        private set

    private var screenSource: VideoDesktopSource? = null
    var screenTrack: VideoTrack? = null
        private set

    /** Camera state before the share — reactivated at its end. */
    private var cameraBeforeShare = false

    // Encoding maxima of the video sender before the share, for restoring afterwards.
    private var paramsBeforeShare: List<Pair<Int?, Double?>>? = null

    /**
     * Start the screen share on the video sender (replaceTrack where a video
     * transceiver exists). An active camera is stopped and can be reactivated
     * at the end, because one webcam cannot be open twice.
     *
     * @return false, if no capture could be started
     */
    fun startScreenShare(sourceId: Long, isWindow: Boolean): Boolean {
        val peer = pc ?: return false
        val f = factory ?: return false
        val source = runCatching {
            VideoDesktopSource().apply {
                setSourceId(sourceId, isWindow)
                setFrameRate(SCREEN_FPS)
                setMaxFrameSize(SCREEN_MAX_WIDTH, SCREEN_MAX_HEIGHT)
                start()
            }
        }.onFailure { Log.e(TAG, "screen share: capture start failed: ${it.message}") }
            .getOrNull() ?: return false
        val track = f.createVideoTrack("screen0", source)

        // A second start while already sharing only swaps the capture. The saved camera state and
        // the saved sender limits keep the values from before the first start, so ending the share
        // restores the state from before sharing.
        val wasScreenSharing = screenSharing
        if (!wasScreenSharing) {
            cameraBeforeShare = cameraOn
            if (cameraOn) {
                // Release the camera while the screen is shared.
                val src = videoSource
                val trk = localVideoTrack
                videoSource = null
                localVideoTrack = null
                cameraOn = false
                disposeWebrtc {
                    runCatching { src?.stop() }
                    runCatching { src?.dispose() }
                    runCatching { trk?.dispose() }
                }
            }
        }

        val videoTx = videoTransceiver()
        var needRenegotiate = false
        if (videoTx != null) {
            runCatching { videoTx.sender.replaceTrack(track) }
                .onFailure { Log.w(TAG, "screen share: replaceTrack failed: ${it.message}") }
            // Only a direction change or a newly added transceiver alters the SDP. A plain
            // replaceTrack does not, so it does not trigger a renegotiation.
            if (videoTx.direction != RTCRtpTransceiverDirection.SEND_RECV) {
                runCatching { videoTx.direction = RTCRtpTransceiverDirection.SEND_RECV }
                needRenegotiate = true
            }
        } else {
            peer.addTrack(track, listOf("stream0"))
            VideoQuality.preferCodecs(f, peer, TAG)
            needRenegotiate = true
        }

        // Release a previous screen capture.
        val oldSrc = screenSource; val oldTrk = screenTrack
        screenSource = source; screenTrack = track
        if (oldSrc != null) disposeWebrtc { runCatching { oldSrc.stop() }; runCatching { oldSrc.dispose() }; runCatching { oldTrk?.dispose() } }

        // Adapt the sender limits for screen content.
        if (!wasScreenSharing) applyScreenSenderParameters(screen = true)
        screenSharing = true
        Log.i(TAG, "screen share: ${if (isWindow) "window" else "screen"} $sourceId (max 1920x1920@15)")

        if (needRenegotiate) renegotiate()
        return true
    }

    /**
     * End the share and reactivate the camera (if it was on).
     * @return the local camera track to render (null without camera)
     */
    fun stopScreenShare(restoreCamera: Boolean = true): VideoTrack? {
        // When nothing is being shared, this returns the current camera track without
        // renegotiating.
        if (!screenSharing) return localVideoTrack
        return endScreenShare(restoreCamera, renegotiateAfter = true)
    }

    private fun endScreenShare(restoreCamera: Boolean, renegotiateAfter: Boolean): VideoTrack? {
        val videoTx = videoTransceiver()
        applyScreenSenderParameters(screen = false)
        runCatching { videoTx?.sender?.replaceTrack(null) }
        val src = screenSource; val trk = screenTrack
        screenSource = null; screenTrack = null
        disposeWebrtc { runCatching { src?.stop() }; runCatching { src?.dispose() }; runCatching { trk?.dispose() } }
        // The flag must be false before setCamera(true) runs below. Otherwise setCamera would call
        // back into endScreenShare.
        screenSharing = false
        val reopen = restoreCamera && cameraBeforeShare
        // The flag is reset, so a later share records the camera state afresh.
        cameraBeforeShare = false
        Log.i(TAG, "screen share: stopped (camera back: $reopen)")
        return if (reopen) {
            setCamera(true)   // reuses the normal camera path (including renegotiation)
        } else {
            runCatching { videoTx?.direction = RTCRtpTransceiverDirection.RECV_ONLY }
            if (renegotiateAfter) renegotiate()
            null
        }
    }

    private fun videoTransceiver(): RTCRtpTransceiver? =
        pc?.transceivers?.firstOrNull {
            runCatching { it.receiver.track?.kind == "video" }.getOrDefault(false)
        }

    /** Raise the video sender's limits for a share and remember the previous values for the restore. */
    private fun applyScreenSenderParameters(screen: Boolean) {
        val sender = videoTransceiver()?.sender ?: return
        runCatching {
            val params = sender.parameters
            val encodings = params.encodings ?: return
            if (screen) {
                // The limits are saved per encoding and restored by index. Encodings beyond the
                // saved list keep their current values.
                paramsBeforeShare = encodings.map { it.maxBitrate to it.maxFramerate }
                for (e in encodings) {
                    e.maxBitrate = SCREEN_MAX_BITRATE
                    e.maxFramerate = SCREEN_FPS.toDouble()
                }
            } else {
                val before = paramsBeforeShare ?: return
                encodings.forEachIndexed { i, e ->
                    before.getOrNull(i)?.let { (b, f) -> e.maxBitrate = b; e.maxFramerate = f }
                }
                paramsBeforeShare = null
            }
            // Changes to the fetched parameters take effect only when they are written back here.
            sender.parameters = params
        }.onFailure { Log.w(TAG, "screen share: sender parameters not applied: ${it.message}") }
    }

    // ── Renegotiation ────────────────────────────────────────────────────────

    /**
     * Issue a fresh offer, only in a stable state with a remote description set;
     * otherwise mark the renegotiation as pending.
     */
    private fun renegotiate() {
        val peer = pc ?: return
        // An offer is made only when no exchange is in flight and the remote description is known.
        // Otherwise the flag is set, and it is retried once a remote answer, or our own answer, is applied.
        if (peer.signalingState == RTCSignalingState.STABLE && remoteSet) {
            renegotiationPending = false
            createOffer()
        } else {
            renegotiationPending = true
        }
    }

    /** Call from the completion handlers that leave the connection stable. */
    private fun runPendingRenegotiation() {
        if (renegotiationPending) renegotiate()
    }

    /**
     * Is the remote endpoint currently SENDING video? Derived from its SDP:
     * within the video m-section, a recvonly or inactive direction (or port 0)
     * means it does not send — its camera is off.
     */
    private fun updateRemoteCamera(sdp: String) {
        var sending = false
        var sectionIsVideo = false
        var remoteSends = true
        var sectionLive = false
        fun settle() { if (sectionIsVideo && sectionLive && remoteSends) sending = true }
        // Splitting on newline and trimming also handles CRLF line endings. Each m= line first
        // settles the section that just ended, and the last section is settled after the loop. Any
        // single sending video section makes the result true.
        for (line in sdp.split("\n").map { it.trim() }) {
            if (line.startsWith("m=")) {
                settle()
                sectionIsVideo = line.startsWith("m=video")
                // Port 0 marks a rejected section. The trailing space means only a port of exactly
                // 0 matches.
                sectionLive = !line.startsWith("m=video 0 ")
                // With no direction attribute, a section defaults to sendrecv. For example,
                // "m=video 9 ..." followed by "a=recvonly" yields false, while the same line with
                // no a= direction yields true.
                remoteSends = true
            } else if (sectionIsVideo) {
                when (line) {
                    "a=recvonly", "a=inactive" -> remoteSends = false
                    "a=sendrecv", "a=sendonly" -> remoteSends = true
                }
            }
        }
        settle()
        onRemoteCamera?.invoke(sending)
    }

    // ── SDP exchange ─────────────────────────────────────────────────────────

    private fun createOffer() {
        val peer = pc ?: return
        peer.createOffer(RTCOfferOptions(), object : CreateSessionDescriptionObserver {
            override fun onSuccess(desc: RTCSessionDescription) {
                // The offer is signalled without waiting for setLocalDescription to finish. If
                // that later fails, the observer reports onFailed.
                pc?.setLocalDescription(desc, setLocalOfferObserver)
                onLocalSignal?.invoke("CALL_OFFER", JSONObject().put("sdp", desc.sdp))
            }
            override fun onFailure(error: String) { Log.e(TAG, "createOffer failed: $error") }
        })
    }

    fun handleRemoteOffer(sdp: String) {
        val peer = pc ?: return
        // Glare: we sent an offer and the remote one arrived meanwhile.
        if (peer.signalingState == RTCSignalingState.HAVE_LOCAL_OFFER) {
            // Glare: the caller ignores the colliding remote offer and waits for the answer to its
            // own. The answerer sets the pending flag, which is acted on once its answer is applied.
            if (isCaller) return  // the answerer rolls back; the caller's offer wins.
            // We are the answerer: its offer wins the collision, our local offer
            // is rolled back; we renegotiate afterwards.
            renegotiationPending = true
            // A remote offer cannot be applied while in the have-local-offer state, so it is
            // applied only inside the rollback's success callback. If the rollback fails, the
            // offer is dropped.
            peer.setLocalDescription(RTCSessionDescription(RTCSdpType.ROLLBACK, ""), object : SetSessionDescriptionObserver {
                override fun onSuccess() { applyRemoteOffer(sdp) }
                override fun onFailure(error: String) { Log.e(TAG, "rollback failed: $error") }
            })
            return
        }
        applyRemoteOffer(sdp)
    }

    private fun applyRemoteOffer(sdp: String) {
        val peer = pc ?: return
        peer.setRemoteDescription(RTCSessionDescription(RTCSdpType.OFFER, sdp), object : SetSessionDescriptionObserver {
            override fun onSuccess() {
                // Order matters: mark the remote as set, flush queued candidates, then answer.
                remoteSet = true; drainCandidates(); updateRemoteCamera(sdp)
                VideoQuality.preferCodecs(factory, pc, TAG)
                pc?.createAnswer(RTCAnswerOptions(), object : CreateSessionDescriptionObserver {
                    override fun onSuccess(desc: RTCSessionDescription) {
                        pc?.setLocalDescription(desc, object : SetSessionDescriptionObserver {
                            override fun onSuccess() { runPendingRenegotiation() }
                            override fun onFailure(error: String) { Log.e(TAG, "setLocal(answer) failed: $error") }
                        })
                        onLocalSignal?.invoke("CALL_ANSWER", JSONObject().put("sdp", desc.sdp))
                    }
                    override fun onFailure(error: String) { Log.e(TAG, "createAnswer failed: $error") }
                })
            }
            override fun onFailure(error: String) { Log.e(TAG, "setRemote(offer) failed: $error") }
        })
    }

    fun handleRemoteAnswer(sdp: String) {
        val peer = pc ?: return
        peer.setRemoteDescription(RTCSessionDescription(RTCSdpType.ANSWER, sdp), object : SetSessionDescriptionObserver {
            override fun onSuccess() { remoteSet = true; drainCandidates(); updateRemoteCamera(sdp); runPendingRenegotiation() }
            override fun onFailure(error: String) { Log.e(TAG, "setRemote(answer) failed: $error") }
        })
    }

    /**
     * Mesh hand-off: close the media peer connection but KEEP the capture, the
     * tracks and the factory, so they can be reused by mesh peers.
     */
    fun closeConnectionKeepingMedia() {
        val dying = pc
        // pc is cleared before closing, so callbacks that arrive during the close see null.
        // remoteSet is reset, so candidates for the next connection are queued again.
        pc = null
        remoteSet = false
        renegotiationPending = false
        synchronized(queuedRemoteCandidates) { queuedRemoteCandidates.clear() }
        disposeWebrtc { runCatching { dying?.close() } }
    }

    /** The media bundle the mesh attaches to its group peer connections. */
    fun meshMedia(): MeshMedia? {
        val f = factory ?: return null
        val a = audioTrack ?: return null
        return object : MeshMedia {
            override val factory = f
            override val audioTrack = a
            override val videoTrack get() = localVideoTrack
            override fun onRemoteAudioTrack(track: AudioTrack, mute: Boolean) = Unit
        }
    }

    /** A never-fed video track for mesh peers: created on first demand, then reused. */
    fun meshPlaceholder(): VideoTrack? {
        // The placeholder's source is never started. The track is created once per instance and
        // disposed only in stop().
        placeholderTrack?.let { return it }
        val f = factory ?: return null
        return runCatching {
            val src = VideoDeviceSource().also { placeholderSource = it }
            f.createVideoTrack("video0", src).also { placeholderTrack = it }
        }.onFailure { Log.e(TAG, "placeholder video track failed: $it") }.getOrNull()
    }

    /** The single placeholder track: created on first demand, reused forever. */
    private var placeholderTrack: VideoTrack? = null
    private var placeholderSource: VideoDeviceSource? = null

    /** Reversible hold (resume). */
    fun setHeld(held: Boolean, muted: Boolean) {
        // Transmit requires both not held and not muted. For example, resuming (held=false) while
        // muted=true still keeps the mic off.
        audioTrack?.isEnabled = !held && !muted   // transmit always follows mic intent
        setRemoteAudio(!held)
    }
    fun setSpeaker(on: Boolean) { /* desktop has no speakerphone */ }

    /** Enable or disable every remote audio track. */
    private fun setRemoteAudio(on: Boolean) {
        runCatching {
            pc?.receivers?.forEach { recv -> (recv.track as? AudioTrack)?.isEnabled = on }
        }
    }

    fun handleRemoteCandidate(sdp: String, sdpMid: String?, sdpMLineIndex: Int) {
        val cand = RTCIceCandidate(sdpMid, sdpMLineIndex, sdp)
        synchronized(queuedRemoteCandidates) {
            // Candidates that arrive before the remote description are queued, because adding them
            // earlier fails. The check and the enqueue share the lock with drainCandidates, so no
            // candidate is queued after the drain has run.
            if (!remoteSet) { queuedRemoteCandidates.add(cand); return }
        }
        runCatching { pc?.addIceCandidate(cand) }
    }

    private fun drainCandidates() {
        synchronized(queuedRemoteCandidates) {
            // Candidates are added in arrival order. Each add is wrapped on its own, so one
            // rejected candidate does not drop the rest.
            queuedRemoteCandidates.forEach { runCatching { pc?.addIceCandidate(it) } }
            queuedRemoteCandidates.clear()
        }
    }

    fun setMuted(muted: Boolean) {
        audioTrack?.isEnabled = !muted
    }

    /** Speaker volume before [boostSpeaker] raised it, so stop() can put it back. */
    private var speakerVolumeBefore: Int? = null

    /**
     * Raise the speaker volume to 80% of its range for the call. It is only ever
     * raised, and the prior volume is restored at stop().
     */
    private fun boostSpeaker(module: AudioDeviceModule): Result<Unit> =
        runCatching {
            val cur = module.speakerVolume
            val max = module.maxSpeakerVolume
            val min = module.minSpeakerVolume
            // Multiplying before dividing keeps integer precision. For example, with a range of
            // 0..255 the target is 0 + 255 * 80 / 100 = 204.
            val target = min + (max - min) * 80 / 100
            Log.i(TAG, "speaker volume $cur (range $min..$max)")
            if (cur < target) {
                // The prior volume is recorded only when it was raised, so stop() restores only a
                // volume this class changed.
                speakerVolumeBefore = cur
                module.setSpeakerVolume(target)
                Log.i(TAG, "speaker volume raised to $target for the call")
            }
        }.onFailure { Log.w(TAG, "speaker volume not adjustable: ${it.message}") }

    fun stop() {
        runCatching { statsTimer?.cancel() }
        statsTimer = null
        runCatching { placeholderTrack?.dispose() }; placeholderTrack = null
        runCatching { placeholderSource?.dispose() }; placeholderSource = null
        // The speaker volume is restored before the module is disposed further down.
        speakerVolumeBefore?.let { before ->
            runCatching { adm?.setSpeakerVolume(before); Log.i(TAG, "speaker volume restored to $before") }
            speakerVolumeBefore = null
        }
        runCatching { videoSource?.stop() }
        runCatching { videoSource?.dispose() }
        videoSource = null
        runCatching { localVideoTrack?.dispose() }
        localVideoTrack = null
        // The capture may still be running when the call hangs up mid-share.
        runCatching { screenSource?.stop() }
        runCatching { screenSource?.dispose() }
        screenSource = null
        runCatching { screenTrack?.dispose() }
        screenTrack = null
        screenSharing = false
        cameraBeforeShare = false
        paramsBeforeShare = null
        // The connection is closed before the factory that created it is disposed. The module goes
        // last, because the factory was built on it.
        runCatching { pc?.close() }
        pc = null
        audioTrack = null
        runCatching { factory?.dispose() }
        factory = null
        runCatching { adm?.dispose() }
        adm = null
        remoteSet = false
        // The queue is emptied, so stale candidates never reach a later connection.
        synchronized(queuedRemoteCandidates) { queuedRemoteCandidates.clear() }
    }

    // ── Local-description observer ───────────────────────────────────────────

    private val setLocalOfferObserver = object : SetSessionDescriptionObserver {
        override fun onSuccess() {}
        override fun onFailure(error: String) { Log.e(TAG, "setLocal(offer) failed: $error"); onFailed?.invoke() }
    }

    companion object {
        private const val TAG = "SouverainsCall"

        // Screen-share capture and sender limits.
        private const val SCREEN_MAX_WIDTH = 1920
        private const val SCREEN_MAX_HEIGHT = 1920
        private const val SCREEN_FPS = 15
        private const val SCREEN_MAX_BITRATE = 2_500_000
    }
}
