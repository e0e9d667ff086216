/*
 * Gives all webrtc-java teardown, and the start of the 1:1 engine, a single background thread.
 * disposeWebrtc queues a block on it, and webrtcStarter exposes the same thread as a coroutine
 * dispatcher. Starts and disposals therefore share one queue and run strictly one after another in
 * arrival order.
 */
package pro.norritix.shared

import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher

/** One daemon thread for every stop/dispose of webrtc-java native objects: off the caller's
 *  (main) thread, and one at a time, in the order they were handed in. A 1:1 engine also starts
 *  on it ([webrtcStarter]), so a stop handed in while it starts runs after the start, never during it. */
private val webrtcDisposer = Executors.newSingleThreadExecutor { r ->
    Thread(r, "webrtc-dispose").apply { isDaemon = true }
}

/** The disposal thread as a dispatcher, for [NorritixCallClient.start]. */
val webrtcStarter = webrtcDisposer.asCoroutineDispatcher()

/** Runs [block] on the disposal thread; a failure is logged and does not stop later disposals. */
fun disposeWebrtc(block: () -> Unit) {
    // execute returns at once; the block runs later on the queue's thread.
    webrtcDisposer.execute {
        // The failure is logged under the tag NorritixWebrtc and swallowed, so the next queued
        // block still runs.
        runCatching(block).onFailure { Log.w("NorritixWebrtc", "dispose failed: ${it.message}") }
    }
}
