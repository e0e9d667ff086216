package pro.norritix.shared

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Pull the friends list; while it has never loaded, a failed pull is retried with a
 *  growing delay (1 s, 2 s, 4 s … up to 30 s) by one background job. */
internal suspend fun refreshFriends() {
    val myId = Identity.norritixId()
    if (myId.isEmpty()) return
    if (FriendManager.fetchAndApply(myId) || FriendManager.loadedOnce.value) return
    if (FriendManager.firstLoadRetry?.isActive == true) return
    FriendManager.firstLoadRetry = FriendManager.scope.launch {
        var wait = 1_000L
        while (!FriendManager.loadedOnce.value) {
            delay(wait)
            val id = Identity.norritixId()
            if (id.isNotEmpty() && FriendManager.fetchAndApply(id)) break
            wait = (wait * 2).coerceAtMost(30_000L)
        }
    }
}
