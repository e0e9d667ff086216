package pro.norritix.shared

/** Récupère les noms et images des membres du groupe d'un appel entrant.
 *  N'écrit que si l'appel entrant ou la session concerne toujours ce groupe. */
internal suspend fun refreshIncomingMembers(groupId: Int) {
    // Results are kept if either the pending incoming call or the active session still targets
    // this group.
    SouverainsApi.getGroupMembers(GroupCallManager.myId(), groupId, GroupCallManager.ownerSystem()).onSuccess { members ->
        if (GroupCallManager.incoming.value?.groupId != groupId &&
            GroupCallManager.session.value?.groupId != groupId) return@onSuccess
        GroupCallManager.memberNames.value =
            GroupCallManager.memberNames.value + members.associate { it.uuid to it.name }
        GroupCallManager.rememberImages(members)
    }
}
