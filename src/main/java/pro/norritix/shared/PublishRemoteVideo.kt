package pro.norritix.shared

import dev.onvoid.webrtc.media.video.VideoTrack

// Post/clear the remote camera track.
fun publishRemoteVideo(track: VideoTrack?) {
    // Passing null clears the remote video for its observers.
    CallManager.remoteVideo.value = track
}
