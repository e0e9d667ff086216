package pro.norritix.shared

import kotlinx.coroutines.delay

/** Drop a Contact from MY server view; retry, then give up. */
internal suspend fun persistCancelFriend(norritixId: String, myId: String, attempt: Int) {
    val sys = ChatManager.knownSystem(norritixId)
    val owner = sys?.norritixId ?: myId
    SouverainsApi.cancelFriend(owner, norritixId, sys).onFailure { e ->
        if (attempt >= 2) return
        // 2000 ms, then 4000 ms.
        val wait = 2000L * (attempt + 1)
        delay(wait)
        FriendManager.persistCancel(myId, norritixId, attempt + 1)
    }
}
