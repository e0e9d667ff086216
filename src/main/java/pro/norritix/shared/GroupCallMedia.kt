package pro.norritix.shared

import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.media.MediaDevices
import dev.onvoid.webrtc.media.audio.AudioDeviceModule
import dev.onvoid.webrtc.media.audio.AudioOptions
import dev.onvoid.webrtc.media.audio.AudioTrack
import dev.onvoid.webrtc.media.video.VideoDeviceSource
import dev.onvoid.webrtc.media.video.VideoTrack

/**
 * Group-call media: one local audio track shared by all per-peer
 * connections, plus a video track. A placeholder video track (`g_video0`)
 * exists from the start; while the camera is on, the camera track
 * (`g_cam0`) takes its place.
 */
internal class GroupCallMedia(val video: Boolean) : MeshMedia {
    override val factory: PeerConnectionFactory
    override val audioTrack: AudioTrack
    /** The current local video track: the placeholder until the camera is on,
     *  then the camera track; null after [stop]. */
    override var videoTrack: VideoTrack? = null
    private var placeholderSource: VideoDeviceSource? = null
    private var placeholder: VideoTrack? = null
    private val audioDeviceModule = AudioDeviceModule()
    private var videoSource: VideoDeviceSource? = null
    private var speakerVolumeBefore: Int? = null

    init {
        try {
            MediaDevices.getDefaultAudioRenderDevice()
                ?.let { audioDeviceModule.setPlayoutDevice(it) }
            MediaDevices.getDefaultAudioCaptureDevice()
                ?.let { audioDeviceModule.setRecordingDevice(it) }
        } catch (t: Throwable) {
            // Selection failures are only logged, and the module's own device choice is kept.
            Log.w(TAG, "audio device selection failed: ${t.message}")
        }
        // The factory is built on this module so that the selected devices carry the call audio.
        factory = PeerConnectionFactory(audioDeviceModule)
        val source = factory.createAudioSource(AudioOptions().apply {
            echoCancellation = true; autoGainControl = true
            noiseSuppression = true; highpassFilter = true
        })
        audioTrack = factory.createAudioTrack("g_audio0", source)
        // Raise playout to at least 80% of the range; the previous level is
        // restored in stop().
        try {
            val cur = audioDeviceModule.speakerVolume
            val max = audioDeviceModule.maxSpeakerVolume
            val min = audioDeviceModule.minSpeakerVolume
            // Integer arithmetic. For example, with min 0 and max 255 this gives 0 + 255*80/100 =
            // 204.
            val target = min + (max - min) * 80 / 100
            if (cur < target) {
                // The level is recorded only when it is raised, so stop() restores the volume only
                // in that case.
                speakerVolumeBefore = cur
                audioDeviceModule.speakerVolume = target
            }
        } catch (_: Throwable) { }
        // The placeholder exists from the start so the camera track can later
        // take its place.
        try {
            placeholderSource = VideoDeviceSource()
            placeholder = factory.createVideoTrack("g_video0", placeholderSource)
        } catch (t: Throwable) {
            // On failure the placeholder stays null, so videoTrack is null until a camera opens,
            // and turning the camera off returns null.
            Log.e(TAG, "placeholder video track failed: $t")
        }
        videoTrack = placeholder
        if (video) openCamera()
    }

    /** No-op: speaker routing is not handled here. */
    override fun setSpeaker(on: Boolean) = Unit

    /** Opens the named camera and makes it the current video track, releasing
     *  the previous camera. Returns null, keeping the current one, if it does
     *  not open. */
    override fun switchCamera(name: String): VideoTrack? {
        val opened = Cameras.open(name, 640, 320) ?: run {
            Log.w(TAG, "switch camera: '$name' did not open — keeping the current one")
            return null
        }
        val track = factory.createVideoTrack("g_cam0", opened.source)
        // The old source is released only after the new track is current, so a camera that fails
        // to open leaves everything unchanged.
        val oldSrc = videoSource
        videoSource = opened.source
        videoTrack = track
        runCatching { oldSrc?.stop() }
        runCatching { oldSrc?.dispose() }
        Log.i(TAG, "group video camera switched to '${opened.device.name}'")
        return track
    }

    /** Turns the camera on or off. Returns the now-active local track: the
     *  camera track, or the placeholder when off. */
    override fun setCameraOn(on: Boolean): VideoTrack? {
        // When a camera is already open, its track is returned and the camera is not reopened.
        if (on) return if (videoSource != null) videoTrack else openCamera()
        closeCamera()
        return placeholder
    }

    /** Opens the default camera at 640x320. */
    private fun openCamera(): VideoTrack? {
        val opened = Cameras.open(preferredWidth = 640, preferredHeight = 320) ?: run {
            Log.e(TAG, "camera start failed: no camera responded")
            return null
        }
        videoSource = opened.source
        val track = factory.createVideoTrack("g_cam0", opened.source)
        videoTrack = track
        Log.i(TAG, "group video camera: '${opened.device.name}'")
        return track
    }

    /** Back to the placeholder track, releasing the camera source. The camera
     *  track itself is not disposed here. */
    private fun closeCamera() {
        // With no camera open this is a no-op and the current track stays as it is.
        val src = videoSource ?: return
        videoSource = null
        videoTrack = placeholder
        try { src.stop() } catch (_: Throwable) { }
        try { src.dispose() } catch (_: Throwable) { }
        Log.i(TAG, "group video camera closed")
    }

    /** Mute = disable the local audio track. */
    override fun setMuted(muted: Boolean) {
        audioTrack.setEnabled(!muted)
    }

    override fun stop() {
        // The volume is restored before the module is disposed, because setting it needs the live
        // module.
        speakerVolumeBefore?.let { runCatching { audioDeviceModule.speakerVolume = it } }
        speakerVolumeBefore = null
        runCatching { videoSource?.stop() }
        runCatching { videoSource?.dispose() }
        videoSource = null
        videoTrack = null
        runCatching { placeholder?.dispose() }
        runCatching { placeholderSource?.dispose() }
        // The factory is disposed before the audio device module it was built on.
        runCatching { factory.dispose() }
        runCatching { audioDeviceModule.dispose() }
    }

    private companion object {
        const val TAG = "SouverainsGroupCall"
    }
}
