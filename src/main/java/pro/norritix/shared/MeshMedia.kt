/*
 * Defines what a group mesh needs from the local media: a factory to build connections, a mic
 * track and an optional video track. It also defines operations to mute, set the speaker, switch
 * the camera and release everything. The defaults route camera changes through CallManager and
 * leave stop empty, so an implementation that owns its own tracks must override them.
 */
package pro.norritix.shared

import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.media.audio.AudioTrack
import dev.onvoid.webrtc.media.video.VideoTrack

/**
 * The local media a group mesh call attaches to each of its [GroupPeerConnection]s: one factory,
 * one mic track shared by all legs, and the current video track.
 *
 * [GroupCallMedia] owns its media and overrides every member. The default bodies serve the 1:1
 * call's bundle ([NorritixCallClient.meshMedia]), whose capture [CallManager] owns: they act on
 * the shared tracks through CallManager and never dispose anything.
 */
interface MeshMedia {
    val factory: PeerConnectionFactory
    /** The one local mic track shared by all legs. */
    val audioTrack: AudioTrack
    /** The current local video track; null when there is none. */
    val videoTrack: VideoTrack?

    /** Mute = disable the shared mic track. */
    fun setMuted(muted: Boolean) {
        // Muting disables the track rather than removing it, so every leg keeps the same track and
        // sends silence until it is enabled again.
        audioTrack.isEnabled = !muted
    }

    /** No-op: desktop has no speakerphone. */
    fun setSpeaker(on: Boolean) = Unit

    /** Turns the camera on or off and returns the now-current local track (camera, or the
     *  placeholder when off; null on failure). The 1:1 call's camera is switched by CallManager. */
    fun setCameraOn(on: Boolean): VideoTrack? {
        // CallManager switches the camera first, and the result is then read back from its state.
        CallManager.setCameraFromMesh(on)
        // When turning the camera on, the track is returned only if CallManager reports the camera
        // as on, so a camera that failed to start gives null.
        if (on) return CallManager.localVideo.value.takeIf { CallManager.cameraOn.value }
        // When turning the camera off, any track CallManager still reports is returned; otherwise
        // the client's placeholder is returned, or null when there is no client.
        return CallManager.localVideo.value ?: CallManager.client?.meshPlaceholder()
    }

    /** Opens the named camera as the current track; null = it could not open, keep the current one. */
    fun switchCamera(name: String): VideoTrack? = CallManager.switchCamera(name)

    /** A remote audio track arrived on a leg. Default: nothing to do (it plays by itself). */
    fun onRemoteAudioTrack(track: AudioTrack, mute: Boolean) = Unit

    /** Releases the media. Default: nothing, since the 1:1 call's bundle belongs to CallManager. */
    fun stop() = Unit
}
