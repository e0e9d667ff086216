package pro.norritix.shared

/** Recharge les membres du groupe (noms et images) pour l'appel en cours.
 *  N'écrit que si la session concerne toujours ce groupe. */
internal suspend fun refreshMeetingMembers(groupId: Int) {
    SouverainsApi.getGroupMembers(GroupCallManager.myId(), groupId, GroupCallManager.ownerSystem()).onSuccess { members ->
        if (GroupCallManager.session.value?.groupId != groupId) return@onSuccess  // session changée entre-temps
        // Entries for the same uuid take the new name; names from other groups stay in the map.
        GroupCallManager.memberNames.value =
            GroupCallManager.memberNames.value + members.associate { it.uuid to it.name }
        GroupCallManager.rememberImages(members)
    }
}
