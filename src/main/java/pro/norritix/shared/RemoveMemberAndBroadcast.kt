package pro.norritix.shared

/**
 * Removes a member from the group and broadcasts a membership update.
 *
 * @param groupName  name used for the update; falls back to the name of [g] when empty.
 * @param g          group profile, may be null.
 */
internal suspend fun removeMemberAndBroadcast(groupId: Int, memberId: String, groupName: String, g: SouverainsApi.GroupProfile?) {
    SouverainsApi.removeGroupMember(Identity.norritixId(), groupId, memberId)
    // This is empty when groupName is empty and g is null.
    val gName = groupName.ifEmpty { g?.name ?: "" }
    GroupManager.broadcastUpdate(groupId, null, gName, "members")
}
