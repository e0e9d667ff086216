package pro.norritix.shared

import org.json.JSONArray
import org.json.JSONObject

/**
 * Accepts a pending group or meeting invite: joins the group server-side, rewrites the invite
 * card, announces the join and may start a group chat. Failures to join are surfaced through
 * [ChatManager.notices].
 *
 * inviterId/groupId identify the group; when meetingStart != null the group is a scheduled meeting.
 */
suspend fun acceptInvite(
    inviterId: String,
    groupName: String,
    groupId: Int,
    meetingStart: Long?,
    meetingEnd: Long?,
    inviterName: String,
    series: MeetingSeriesInfo?,
) {
    // Resolve the hosting system from the inviter.
    val system = ChatManager.knownSystem(inviterId)
    val sysId = system?.id
    val myId = NorritixSystems.myIdFor(sysId)
    val groupDisplay = groupName.ifEmpty { if (meetingStart != null) L("the meeting") else L("the group") }
    SouverainsApi.joinGroup(myId, groupId, system).onSuccess { joined ->
        if (!joined) {
            // A successful call that returns false means the group is gone. The card is dropped
            // and this return exits acceptInvite itself, because onSuccess is inline.
            ChatManager.removeGroupInviteCard(inviterId, groupId)
            ChatManager.notices.tryEmit(L("{0} doesn't exist anymore", groupDisplay))
            return
        }
        Log.i("NorritixGroup", "joined group $groupId")

        // Add to the local list right away, scoped to the hosting system.
        if (GroupManager.groups.value.none { it.id == groupId && it.systemId == sysId }) {
            GroupManager.groups.value = GroupManager.groups.value + SouverainsApi.GroupProfile(
                id = groupId, name = groupDisplay, creatorId = inviterId,
                systemId = sysId, systemName = system?.name.orEmpty(),
            )
        }

        // Flip the invite card to joined and announce creation/welcome.
        val hasMeeting = meetingStart != null
        ChatManager.resolveGroupInviteCard(
            inviterId, groupId,
            if (hasMeeting) MeetingText.accepted(groupDisplay, MeetingFormat.dateTimeRange(meetingStart * 1000, meetingEnd?.let { it * 1000 })) else L("You joined {0}", groupDisplay),
        )
        val creator = inviterName.ifEmpty { L("The admin") }
        if (!hasMeeting) {
            ChatManager.addGroupSystemLocal(groupId, L("{0} created this Group", creator), sysId)
            HistoryStore.record(ChatManager.groupKey(groupId, sysId), groupDisplay, HistoryKind.GROUP_ENTERED)
            ChatManager.sendGroupSystem(groupId, groupDisplay,
                L("Welcome {0} to {1}", Identity.name(), groupDisplay), forceGroup = true, systemId = sysId)
        } else {
            ChatManager.addGroupSystemLocal(groupId, MeetingText.created(creator, groupDisplay), sysId)
            HistoryStore.record(ChatManager.groupKey(groupId, sysId), groupDisplay, HistoryKind.MEETING_ACCEPTED, meetingStart.toString())
            // Record the series and join its other occurrences.
            if (series != null) {
                for (gid in series.groupIds) {
                    // Every occurrence, including this one, is recorded in the series before the
                    // skip.
                    MeetingSeries.set(series, gid, sysId)
                    if (gid == groupId) continue // already joined above
                    // A failed join of another occurrence counts as not joined. It posts no notice
                    // and does not stop the loop.
                    val isMember = SouverainsApi.joinGroup(myId, gid, system)
                        .getOrDefault(false)
                    if (isMember) ChatManager.addGroupSystemLocal(gid, MeetingText.created(creator, groupDisplay), sysId)
                    if (isMember) GroupManager.broadcastUpdate(gid, sysId, groupDisplay, "members")
                }
            }
        }

        // Tell the inviter we joined.
        val data = JSONObject().put("text", Identity.name()).put("groupId", groupId)
        // The inviter receives the whole series, not just this group id.
        if (series != null) data.put("meetingSeries", JSONArray(series.groupIds))
        SignalingClient.send("GROUP_JOIN", inviterId, data)

        GroupManager.load()
        GroupManager.broadcastUpdate(groupId, sysId, groupDisplay, "members", series = series)
        if (!hasMeeting) ChatManager.startGroupChat(groupId, groupDisplay, sysId)
    }.onFailure { ChatManager.notices.tryEmit(L("Couldn't join {0}", groupDisplay)) }
}
