/*
 * Fetches one participant's profile from the backend and merges its image into GroupCallManager's
 * maps, along with its name if none is known yet.
 */
package pro.norritix.shared

/** Loads one participant's portrait into [GroupCallManager.memberImages], and the name too when
 *  none is known yet; dropped when the call or ring is gone by then. */
internal suspend fun fetchImage(uuid: String) {
    SouverainsApi.getNorritix(uuid, GroupCallManager.myId(), GroupCallManager.ownerSystem()).onSuccess { p ->
        if (GroupCallManager.session.value == null && GroupCallManager.incoming.value == null) return@onSuccess
        // An empty image string is not stored, so an existing portrait for this uuid is kept.
        p.imageBase64?.takeIf { it.isNotEmpty() }?.let {
            // A new map with the entry added is assigned instead of changing the old one; a later
            // portrait for the same uuid replaces the earlier one.
            GroupCallManager.memberImages.value = GroupCallManager.memberImages.value + (uuid to it)
        }
        // A name already known for this uuid takes precedence over the profile's name.
        if (GroupCallManager.memberNames.value[uuid].isNullOrEmpty() && p.name.isNotEmpty()) {
            GroupCallManager.memberNames.value = GroupCallManager.memberNames.value + (uuid to p.name)
        }
    }.onFailure { Log.w("NorritixGroupCallMgr", "portrait of ${uuid.take(6)} failed: ${it.message}") }
}
