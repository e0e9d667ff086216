/*
 * Waits 45 seconds and, if that same peer's chat is still active and WAITING, records the time in
 * recentCancels, ends it and emits a notice.
 */
package pro.norritix.shared

import kotlinx.coroutines.delay

internal suspend fun startChatTimeout(norritixId: String, peerName: String) {
    delay(45000)
    val chat = ChatManager.activeChat.value
    if (chat != null && chat.norritixId == norritixId && chat.status == ChatStatus.WAITING) {
        // Remember when this peer went unanswered.
        ChatManager.recentCancels[norritixId] = System.currentTimeMillis()
        ChatManager.endChat()
        val who = peerName.ifEmpty { L("Norritix") }
        ChatManager.notices.tryEmit(L("No answer from {0}", who))
    }
}
