package pro.norritix.shared

/**
 * Cancels a meeting server-side and reloads our local group list if the server rejects it.
 */
suspend fun cancelMeeting(groupId: Int) {
    // Only a failure reloads the groups, to restore the server's view.
    SouverainsApi.cancelMeeting(Identity.norritixId(), groupId).onFailure { e ->
        Log.w("NorritixGroup", "cancel_meeting failed: ${e.message}")
        GroupManager.load()
    }
}
