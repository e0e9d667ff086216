package pro.norritix.shared

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The body of [GroupCallManager.toggleCamera], hopping to [kotlinx.coroutines.Dispatchers.IO]
 *  for `MeshMedia.setCameraOn`, then handing the resulting track to every peer connection. */
internal suspend fun toggleCameraBody(on: Boolean, m: MeshMedia) {
    val track = withContext(Dispatchers.IO) {
        runCatching { m.setCameraOn(on) }
            .onFailure { Log.e("NorritixGroupCallMgr", "camera toggle failed: $it") }
            .getOrNull()
    }
    // A failed switch-on changes nothing on the peers. When switching off, a null track is passed
    // on as is.
    if (on && track == null) {
        ChatManager.notices.tryEmit(L("No camera responded"))
        return
    }
    // Skipped if the call ended or restarted during the IO hop.
    if (GroupCallManager.media === m && GroupCallManager.session.value != null) {
        GroupCallManager.connections.values.forEach {
            it.replaceVideoTrack(track)
        }
        GroupCallManager.localVideo.value = track
        GroupCallManager.cameraOn.value = on
        // Turning the camera on also switches the speaker on.
        if (on && !GroupCallManager.speakerOn.value) {
            GroupCallManager.speakerOn.value = true
            m.setSpeaker(true)
        }
        GroupCallManager.announceCamera()
    }
}
