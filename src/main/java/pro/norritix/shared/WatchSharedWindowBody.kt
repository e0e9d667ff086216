package pro.norritix.shared

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** The loop body of [GroupCallManager]'s shared-window watcher: every 2 seconds it enumerates
 *  `DesktopSources.windows()` on [kotlinx.coroutines.Dispatchers.IO] and stops the screen share
 *  once the shared window is gone. */
internal suspend fun watchSharedWindowBody(id: Long) {
    while (true) {
        // The first check comes only after the first delay.
        delay(2_000)
        val alive = withContext(Dispatchers.IO) { DesktopSources.windows().any { it.id == id } }
        // Matching `sharedWindow` keeps a watcher from an earlier share from stopping a newer one.
        if (!alive && GroupCallManager.sharedWindow.value == id) {
            Log.i("NorritixGroupCallMgr", "screen share: the shared window closed \u2014 stopping")
            GroupCallManager.stopScreenShare()
            break
        }
    }
}
