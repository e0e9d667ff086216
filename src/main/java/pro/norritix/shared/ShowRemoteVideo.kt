package pro.norritix.shared

import dev.onvoid.webrtc.media.video.VideoTrack

/** A leg's remote video arrived: show it, unless that leg is gone meanwhile. */
internal suspend fun showRemoteVideo(norritixId: String, track: VideoTrack) {
    if (!GroupCallManager.connections.containsKey(norritixId)) return
    GroupCallManager.remoteVideos.value = GroupCallManager.remoteVideos.value + (norritixId to track)
}
