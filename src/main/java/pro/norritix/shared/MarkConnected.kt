/*
 * Records a leg as connected and sends that newcomer my current mic, camera and screen state.
 */
package pro.norritix.shared

/** A leg reached CONNECTED: mark it, and tell that newcomer my mic, camera and screen state. */
internal fun markConnected(norritixId: String) {
    // A leg removed meanwhile is not marked.
    if (!GroupCallManager.connections.containsKey(norritixId)) return
    // A new set is assigned rather than the old one changed; adding an id that is already present
    // leaves the contents the same.
    GroupCallManager.connectedIds.value = GroupCallManager.connectedIds.value + norritixId
    // The announcements go only to this id, and only after it is marked, so legs that were already
    // connected receive nothing new.
    GroupCallManager.announceMute(norritixId)
    GroupCallManager.announceCamera(norritixId)
    GroupCallManager.announceScreen(norritixId)
}
