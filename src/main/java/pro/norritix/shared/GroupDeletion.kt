package pro.norritix.shared

/**
 * Delete a group on the server; the result is ignored.
 */
internal suspend fun deleteGroupRemotely(groupId: Int) {
    // Always uses the home identity, so failures go unreported.
    SouverainsApi.deleteGroup(Identity.norritixId(), groupId)
}
