package pro.norritix.shared

import org.json.JSONObject

/**
 * Group save-and-invite workflow.
 *
 * - [createGroupAndNotify] : create a group, invite each person, announce/record, refresh,
 *   hand the new id back.
 */

/**
 * Create a group on [system] (null = home) and invite [memberIds].
 * Local mirror lines and [ChatManager.groupKey] are anchored to the system the group
 * lives on.
 *
 * @param onCreated fired with the new group `gid` once refreshed, for the caller
 *   to select the group.
 */
internal suspend fun createGroupAndNotify(
    system: NorritixSystem?,
    name: String,
    memberIds: List<String>,
    onCreated: (Int) -> Unit,
) {
    // On a helper system the creator acts under that system's id. The same id keeps the creator
    // out of the invite and update lists.
    val myId = system?.let { NorritixSystems.norritixIdFor(it) } ?: Identity.norritixId()
    // An empty name on the helper system falls back to the home name.
    val myName = system?.let { NorritixSystems.myNameOn(it).ifEmpty { Identity.name() } } ?: Identity.name()
    val result = SouverainsApi.createGroup(myId, name, system)
    result.onSuccess { gid ->
        val invitees = memberIds.filter { it.isNotEmpty() && it != myId }
        for (pid in invitees) {
            system?.let { ChatManager.notePeerSystem(pid, it.id) }
            // Invitation : nom de l'invitant, identifiant et nom du groupe.
            SignalingClient.send("GROUP_INVITE", pid, JSONObject().put("text", myName).put("groupId", gid).put("groupName", name))
            // Remember the invite under the system the group lives on.
            PendingInvites.add(gid, system?.id, pid)
            // History : l'invitation a été lancée. Le contact invité est nommé d'après
            // la liste d'amis ; s'il n'y figure pas (ou sans nom), il est nommé
            // simplement "Norritix".
            HistoryStore.record(
                ChatManager.groupKey(gid, system?.id),
                name,
                HistoryKind.GROUP_INVITED,
                FriendManager.friends.value.firstOrNull { it.uuid == pid }?.name?.takeIf { it.isNotEmpty() } ?: L("Norritix"),
            )
        }
        // The creator's own audit line (local only).
        ChatManager.addGroupSystemLocal(gid, L("You created this Group"), system?.id)
        HistoryStore.record(ChatManager.groupKey(gid, system?.id), name, HistoryKind.GROUP_CREATED)
        // Refresh what to show + tell every member a change occurred.
        loadGroups()
        // Same filter as the invitees: empty ids and the creator are dropped. Duplicate ids stay,
        // so a repeated id is invited and updated once per occurrence.
        val recipients = memberIds.filter { it.isNotEmpty() && it != myId }
        GroupManager.broadcastUpdate(gid, system?.id, name, "created", recipients)
        // Called only after the reload, so the caller can select a group that is already listed.
        onCreated(gid)
    }
    // On failure nothing is invited or recorded, and onCreated is never called.
    result.onFailure {
        ChatManager.notices.tryEmit(
            system?.let { L("Could not create the group on {0}", it.name) } ?: L("Could not create the group"),
        )
    }
}
