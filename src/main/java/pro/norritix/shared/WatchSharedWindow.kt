package pro.norritix.shared

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Quand on partage une fenêtre : surveille si elle EXISTE encore. Fermée → arrêt du partage.
 * N'agit que si le partage tourne ENCORE sur CETTE fenêtre ; sinon la surveillance continue.
 */
suspend fun watchSharedWindow(id: Long) {
    while (true) {
        // Polls every 2 s, so a closed window stops the share up to two seconds late.
        delay(2000)
        // The check runs on the IO dispatcher, keeping the caller's thread free.
        val open = withContext(Dispatchers.IO) { isSharedWindowOpen(id) }
        if (open) continue
        // La fenêtre n'existe plus : arrêter le partage — uniquement s'il tourne encore sur CETTE fenêtre.
        if (CallManager.sharedWindow.value != id) continue
        Log.i("NorritixCallMgr", "screen share: the shared window closed — stopping")
        CallManager.stopScreenShare()
        return
    }
}
