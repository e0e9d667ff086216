package pro.norritix.shared

import org.json.JSONObject

/**
 * Réunion : envoie un 'GROUP_CALL_REQUEST' à tous les autres membres connus,
 * tant qu'on est dans la réunion.
 */
internal suspend fun meetingInvites(sess: GroupCallSession) {
    // Charge les membres du groupe si aucun nom n'est encore connu.
    if (GroupCallManager.memberNames.value.isEmpty()) {
        // If this fails, invites go only to names already in the map, which may be none.
        SouverainsApi.getGroupMembers(GroupCallManager.myId(), sess.groupId, GroupCallManager.ownerSystem()).onSuccess {
            GroupCallManager.memberNames.value = GroupCallManager.memberNames.value + it.associate { m -> m.uuid to m.name }
            GroupCallManager.rememberImages(it)
        }
    }
    // The session is read again after the load, since it may have ended or changed while waiting.
    val s = GroupCallManager.session.value ?: return
    if (!s.meeting || !s.meetingJoined) return
    // Own id is left out so we never invite ourselves.
    GroupCallManager.memberNames.value.keys.filter { it != GroupCallManager.myId() }.forEach { pid ->
        SignalingClient.send("GROUP_CALL_REQUEST", pid,
            JSONObject().put("text", Identity.name()).put("groupId", s.groupId)
                .put("groupName", s.name).put("video", true).put("meeting", true))
    }
}
