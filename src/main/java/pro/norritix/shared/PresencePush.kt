package pro.norritix.shared

import org.json.JSONObject

/** Applies the relay's PRESENCE_CHANGED pushes to [FriendManager.onlineIds]. */
object PresencePush {

    /** `{uuid, online, hiddenLive}`: a hidden-live user counts as offline. */
    fun onFrame(json: JSONObject) {
        val uuid = json.optString("uuid").ifEmpty { return }
        val online = json.optBoolean("online") && !json.optBoolean("hiddenLive")
        val cur = FriendManager.onlineIds.value
        val next = if (online) cur + uuid else cur - uuid
        if (next != cur) FriendManager.onlineIds.value = next
    }
}
