/*
 * Expires one outgoing friend request after the pending TTL, unless it was answered or sent again
 * in the meantime.
 */
package pro.norritix.shared

import kotlinx.coroutines.delay

/** Drop an outgoing friend request nobody answered within `pendingTtlMs`;
 *  a request sent again meanwhile has a newer `pendingSince` and its own watch. */
internal suspend fun watchPendingRequest(norritixId: String) {
    delay(FriendManager.pendingTtlMs)
    val since = FriendManager.pendingSince[norritixId] ?: return
    // A request sent again halfway through the TTL is still young here and is left to its newer
    // watch.
    if (System.currentTimeMillis() - since < FriendManager.pendingTtlMs) return
    FriendManager.pendingSince.remove(norritixId)
    FriendManager.pendingOutgoing.value = FriendManager.pendingOutgoing.value - norritixId
}
