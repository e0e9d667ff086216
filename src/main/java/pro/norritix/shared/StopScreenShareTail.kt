package pro.norritix.shared

import dev.onvoid.webrtc.media.video.VideoDesktopSource
import dev.onvoid.webrtc.media.video.VideoTrack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Tail of [GroupCallManager.stopScreenShare]: restores the camera (or the plain video track) on
 *  every peer connection, then disposes the desktop source and the shared track. */
internal suspend fun stopScreenShareTail(m: MeshMedia?, wantCamera: Boolean, src: VideoDesktopSource?, shared: VideoTrack?) {
    // Disposal below still runs when there is no media, so the desktop source and shared track are
    // always released.
    if (m != null) {
        // `setCameraOn` runs on IO under `cameraLock`, and only while `m` is still the
        // call's current `MeshMedia`.
        val camera = withContext(Dispatchers.IO) {
            GroupCallManager.cameraLock.withLock {
                if (GroupCallManager.media !== m) return@withLock null
                runCatching { m.setCameraOn(wantCamera) }.getOrNull()
            }
        }
        // If the call ended or restarted meanwhile, the peer connections and the local
        // video belong to another call and are left alone.
        if (GroupCallManager.media === m) {
            // Falls back to the plain video track when the camera is off or failed to start, so
            // peers are never left on the screen track.
            val send = camera ?: m.videoTrack
            GroupCallManager.connections.values.forEach {
                it.replaceVideoTrack(send)
                it.setScreenParameters(false)
            }
            GroupCallManager.localVideo.value = send
            // Reported as on only when a track actually came back: asking for the camera and
            // getting null yields false plus the notice.
            GroupCallManager.cameraOn.value = wantCamera && camera != null
            if (wantCamera && camera == null) {
                ChatManager.notices.tryEmit(L("No camera responded"))
            }
            GroupCallManager.announceCamera()
        }
    }
    // Each release has its own try so a failing step does not skip the rest; the source is stopped
    // before it is disposed.
    disposeWebrtc {
        try {
            src?.stop()
        } catch (_: Throwable) {
        }
        try {
            src?.dispose()
        } catch (_: Throwable) {
        }
        try {
            shared?.dispose()
        } catch (_: Throwable) {
        }
    }
}
