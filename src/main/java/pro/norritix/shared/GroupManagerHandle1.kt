package pro.norritix.shared

import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Handles one `GROUP_*` / `MEETING_*` signal from a peer: updates [GroupManager.groups], pending invites,
 * chat notices and history, and reloads the groups where the signal calls for it.
 */
internal suspend fun handleGroupSignal(type: String?, gid: Int, senderId: String, json: JSONObject, senderDisplayName: String, groupName: String, systemId: String?) {
        when (type) {
            "GROUP_JOIN" -> {
                val wasMeeting = GroupManager.groups.value.firstOrNull { it.id == gid && it.systemId == systemId }?.isMeeting ?: false
                val gName = GroupManager.groups.value.firstOrNull { it.id == gid && it.systemId == systemId }?.name ?: L("the group")
                if (!json.optBoolean("alreadyMember")) {
                    ChatManager.notices.tryEmit(
                        if (wasMeeting) L("{0} accepted the invite for {1}", senderDisplayName.ifEmpty { L("A Norritix") }, gName)
                        else W(L("{0} joined {1}", senderDisplayName.ifEmpty { L("A friend") }, gName))
                    )
                } // an alreadyMember resync is silent
                // A join names the group itself plus every session of a meeting series listed in "meetingSeries".
                val targets = LinkedHashSet<Int>().apply {
                    if (gid >= 0) add(gid)
                    json.optJSONArray("meetingSeries")?.let { arr -> for (k in 0 until arr.length()) { val v = arr.optInt(k); if (v > 0) add(v) } }
                }
                targets.forEach { t ->
                    // Adopt the accepter into each session they joined, then drop their pending row.
                    GroupManager.memberJoined.tryEmit(Triple(t, senderId, senderDisplayName))
                    PendingInvites.remove(t, systemId, senderId)
                    GroupManager.membersChanged.tryEmit(t)
                }
                // Invitees still pending: share them with the rest of the group.
                if (gid >= 0) {
                    val meStill = PendingInvites.pending(gid, systemId).map { it.uuid }
                    if (meStill.isNotEmpty()) GroupManager.broadcastUpdate(gid, systemId, gName, "invited", meStill, MeetingSeries.get(gid, systemId))
                }
            }
            "GROUP_INVITE" -> {
                if (gid < 0 || senderId.isNullOrEmpty()) return
                // An invite for a group I'm already in: answer with an alreadyMember join so the inviter resyncs.
                if (GroupManager.groups.value.any { it.id == gid && it.systemId == systemId }) {
                    Log.i("NorritixGroup", "group invite for $gid from ${senderId.take(8)}…: already a member → resync")
                    SignalingClient.send("GROUP_JOIN", senderId, JSONObject().put("text", Identity.name()).put("groupId", gid).put("alreadyMember", true))
                    return
                }
                Log.i("NorritixGroup", "group invite from ${senderId.take(8)}… (group $gid)")
                val ms = json.optLong("meetingStart", 0).takeIf { it > 0 }
                val me = json.optLong("meetingEnd", 0).takeIf { it > 0 }
                // Land it as a card in the inviter's thread; the invite is not added to groups here.
                ChatManager.addGroupInviteCard(senderId, senderDisplayName, gid, groupName, ms, me, MeetingSeriesInfo.fromSignal(json))
                // History: a meeting invite received (carries the slot), else a group one.
                val invKey = ChatManager.groupKey(gid, systemId)
                if (ms != null) HistoryStore.record(invKey, groupName, HistoryKind.MEETING_INVITE_RECEIVED, ms.toString())
                else HistoryStore.record(invKey, groupName, HistoryKind.GROUP_INVITE_RECEIVED)
            }
            "GROUP_REJECT" -> {
                // The invitee declined — drop them from pending invites and note it.
                if (gid >= 0) PendingInvites.remove(gid, systemId, senderId)
                ChatManager.notices.tryEmit(W(L("{0} declined your group invite", senderDisplayName.ifEmpty { L("A friend") })))
            }
            "MEETING_UPDATED" -> {
                // Re-time a known meeting; ignored without a group id or a start time.
                val ms = json.optLong("meetingStart", 0)
                if (gid >= 0 && ms > 0) {
                    val me = json.optLong("meetingEnd", 0).takeIf { it > 0 }
                    GroupManager.applyMeetingUpdate(gid, systemId, groupName, ms, me, json.optString("senderName"))
                }
            }
            "MEETING_CANCELLED" -> {
                // Organizer cancelled the meeting: mark it inactive (keep the group) and notice it.
                GroupManager.groups.value = GroupManager.groups.value.map { if (it.id == gid && it.systemId == systemId) it.copy(meetingActive = false) else it }
                if (gid >= 0) ChatManager.closeGroupChatIfOpen(gid, systemId)
                val nm = groupName.ifEmpty { GroupManager.groups.value.firstOrNull { it.id == gid && it.systemId == systemId }?.name ?: L("the meeting") }
                ChatManager.notices.tryEmit(MeetingText.cancelled(nm))
                MeetingArchive.recordCancelled(GroupManager.groups.value)
                GroupManager.load()
            }
            "GROUP_REMOVED", "GROUP_DELETED" -> {
                // We're out (removed by the organizer or an admin, or the group was deleted).
                val known = GroupManager.groups.value.firstOrNull { it.id == gid && it.systemId == systemId }
                val isMeeting = (known?.isMeeting ?: false) || json.has("meetingStart")
                val meetingName = groupName.ifEmpty { known?.name ?: L("the meeting") }
                // Drop the group and close its open chat, only for a real group id.
                if (gid >= 0) {
                    GroupManager.groups.value = GroupManager.groups.value.filterNot { it.id == gid && it.systemId == systemId }
                    ChatManager.closeGroupChatIfOpen(gid, systemId)
                }
                if (isMeeting && type == "GROUP_DELETED") {
                    // A deleted meeting was cancelled by its organizer.
                    HistoryStore.record(ChatManager.groupKey(gid, systemId), meetingName, HistoryKind.MEETING_CANCELLED, (json.optLong("meetingStart", 0).takeIf { it > 0 } ?: known?.meetingStart)?.toString())
                } else if (isMeeting && gid >= 0) {
                    // A meeting we were removed from by its organizer; keep the slot we knew.
                    HistoryStore.record(ChatManager.groupKey(gid, systemId), meetingName, HistoryKind.MEETING_REMOVED_BY_ORGANIZER, known?.meetingStart?.toString())
                } else if (!isMeeting && gid >= 0) {
                    // A group removed/deleted: snapshot the name and avatar from the group we knew.
                    HistoryStore.record(ChatManager.groupKey(gid, systemId), groupName.ifEmpty { known?.name ?: L("the group") }, if (type == "GROUP_DELETED") HistoryKind.GROUP_DELETED else HistoryKind.GROUP_REMOVED_BY_ADMIN, imageBase64 = known?.imageBase64)
                }
                ChatManager.notices.tryEmit(
                    if (isMeeting && type == "GROUP_DELETED") MeetingText.cancelled(meetingName)
                    else if (isMeeting) MeetingText.removed(meetingName)
                    else if (type == "GROUP_DELETED") L("The group was deleted")
                    else L("You were removed from the group")
                )
            }
            "GROUP_UPDATED" -> {
                if (gid < 0) return
                // The update came from one of my own systems when the sender is my id there.
                val mine = senderId == NorritixSystems.myIdFor(systemId)
                // A meeting series names all its sessions in `meetingSeries`; otherwise only `gid` is affected.
                val updGids = json.optJSONArray("meetingSeries")?.let { arr ->
                    (0 until arr.length()).map { arr.optInt(it) }.filter { it > 0 }
                }?.takeIf { it.isNotEmpty() } ?: listOf(gid)
                // Record the pending invitees (index-aligned with `pendingNames`) for every affected session.
                json.optJSONArray("pendingUuids")?.let { uuids ->
                    val names = json.optJSONArray("pendingNames")
                    for (i in 0 until uuids.length()) {
                        val u = uuids.optString(i)
                        if (u.isEmpty()) continue
                        val name = names?.optString(i)?.takeIf { it.isNotEmpty() }
                        for (target in updGids) PendingInvites.add(target, systemId, u, name)
                    }
                }
                // Cache the meeting series the update advertises for each of its sessions.
                MeetingSeriesInfo.fromSignal(json)?.let { info -> for (t in info.groupIds) MeetingSeries.set(info, t, systemId) }
                // `groupChange` decides how the local view is updated:
                //  • `invited` — pending-only, handled above.
                //  • `left` / `deleted` — my own change prunes the group locally; a peer's `left` reloads after a short delay.
                //  • `cancelled` — my own change marks the meeting inactive locally.
                //  • anything else — reload.
                val groupChange = json.optString("groupChange")
                when (groupChange) {
                    "invited" -> { /* pending-only: handled in place */ }
                    "left", "deleted" -> {
                        if (mine) {
                            GroupManager.groups.value = GroupManager.groups.value.filterNot { it.id == gid && it.systemId == systemId }
                            ChatManager.closeGroupChatIfOpen(gid, systemId)
                        } else if (groupChange == "left") {
                            delay(1000)
                            GroupManager.load()
                        }
                    }
                    "cancelled" -> {
                        if (mine) {
                            GroupManager.groups.value = GroupManager.groups.value.map { if (it.id == gid && it.systemId == systemId) it.copy(meetingActive = false) else it }
                            ChatManager.closeGroupChatIfOpen(gid, systemId)
                            MeetingArchive.recordCancelled(GroupManager.groups.value)
                        }
                    }
                    else -> GroupManager.load()
                }
                // Every affected session refreshes its members on every branch.
                updGids.forEach { t -> GroupManager.membersChanged.tryEmit(t) }
            }
        }
}
