/*
 * Uploads a video and cover once, then reuses the returned id for every chat in ids (peer id to
 * local message id); a failed upload removes all those messages and emits a notice.
 */
package pro.norritix.shared

import org.json.JSONObject

// Forward / share: upload the video once, then send it to every chosen chat.
internal suspend fun shareVideoUpload(videoB64: String, coverB64: String, ids: Map<String, String>, caption: String) {
    val up = SouverainsApi.uploadChatVideo(Identity.norritixId(), videoB64, coverB64)
    if (up.isSuccess) {
        val vid = up.getOrThrow()
        for ((peerId, msgId) in ids) {
            ChatManager.update(peerId, msgId) { it.copy(videoId = vid) }
            val wire = JSONObject().put("msgId", msgId).put("videoId", vid).put("text", caption)
            // Only a true result from send marks the message sent; otherwise it keeps the video id
            // but stays unsent.
            if (SignalingClient.send(ChatManager.shareWire(peerId, wire), peerId, wire)) {
                ChatManager.markSent(peerId, msgId)
            }
        }
    } else {
        Log.w("SouverainsChat", "send-to video upload failed: ${up.exceptionOrNull()?.message}")
        for ((peerId, msgId) in ids) ChatManager.remove(peerId, msgId)
        ChatManager.notices.tryEmit(L("Video upload failed"))
    }
}
