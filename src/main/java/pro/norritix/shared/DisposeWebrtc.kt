package pro.norritix.shared

import java.util.concurrent.Executors

/** One daemon thread for every stop/dispose of webrtc-java native objects: off the caller's
 *  (main) thread, and one at a time, in the order they were handed in. */
private val webrtcDisposer = Executors.newSingleThreadExecutor { r ->
    Thread(r, "webrtc-dispose").apply { isDaemon = true }
}

/** Runs [block] on the disposal thread; a failure is logged and does not stop later disposals. */
fun disposeWebrtc(block: () -> Unit) {
    webrtcDisposer.execute {
        runCatching(block).onFailure { Log.w("NorritixWebrtc", "dispose failed: ${it.message}") }
    }
}
