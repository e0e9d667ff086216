package pro.norritix.shared

import kotlinx.coroutines.delay

/**
 * Save the friendship on the server, then refresh the local list from the
 * server on success.
 *
 * Once `knownSystem` has the peer's system, the write goes under that
 * system's id; otherwise under mine. On failure, retry with a growing delay
 * and, if ultimately lost, say so.
 */
internal suspend fun persistAddFriend(norritixId: String, myId: String, attempt: Int) {
    val sys = ChatManager.knownSystem(norritixId)
    // The write goes under the peer's system when it is known, else under my own id.
    val owner = sys?.norritixId ?: myId
    val r = SouverainsApi.addFriend(owner, norritixId, sys)
    if (r.isSuccess) {
        FriendManager.refresh()     // server truth
        DeviceSync.send("friends")
    } else {
        // From attempt 2 on there are no more retries, and the user is asked to accept again.
        if (attempt >= 2) {
            ChatManager.notices.tryEmit(W(L("Could not save the friendship on the server — please accept again"), L("Could not save the Contact on the server — please accept again")))
            return
        }
        // Attempt 0 waits 2000 ms and attempt 1 waits 4000 ms.
        delay(2000L * (attempt + 1))
        FriendManager.persistAdd(myId, norritixId, attempt + 1)
    }
}
