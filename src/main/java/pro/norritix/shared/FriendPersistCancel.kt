package pro.norritix.shared

import kotlinx.coroutines.delay

/** Drop a Contact from MY server view; retry, then give up. */
internal suspend fun persistCancelFriend(norritixId: String, myId: String, attempt: Int) {
    val sys = ChatManager.knownSystem(norritixId)
    val owner = sys?.norritixId ?: myId
    SouverainsApi.cancelFriend(owner, norritixId, sys).onFailure {
        if (attempt >= 2) return
        // 2000 ms, then 4000 ms.
        delay(2000L * (attempt + 1))
        FriendManager.persistCancel(myId, norritixId, attempt + 1)
    }
}
