package pro.norritix.shared

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Turns the camera off under [cameraLock] and shows the returned placeholder track as the local
 *  video, as long as [m] is still the session's media. */
suspend fun GroupCallManager.showLocalVideoPlaceholder(m: MeshMedia) {
    val placeholder = withContext(Dispatchers.IO) {
        cameraLock.withLock {
            if (media !== m) return@withLock null           // session gone/replaced — don't touch it
            runCatching { m.setCameraOn(false) }.getOrNull()
        }
    }
    // Checked again after switching: the session may have changed meanwhile. placeholder is null if the
    // camera call threw.
    if (media === m) localVideo.value = placeholder
}
