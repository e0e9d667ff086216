package pro.norritix.shared

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject
import pro.norritix.shared.SouverainsApi.GroupProfile

/**
 * The local group/meeting store plus the group-membership command layer. This object holds the
 * observable group list, every command that creates/changes/leaves a group, and the GROUP_*
 * invite/reject/remove/delete signaling.
 *
 * Every command mutates the local state right away on the calling thread; the backend work then
 * runs in a coroutine launched on [scope].
 */
object GroupManager {

    /**
     * Rows are keyed by group id plus systemId; a null systemId means the default system. The same
     * id can appear once per system, so lookups match on both.
     */
    val groups = MutableStateFlow<List<GroupProfile>>(emptyList())

    /** Emits the id of a meeting whose membership, attendance or details changed, so an open
     * group-call roster can refresh live. */
    val membersChanged = MutableSharedFlow<Int>(extraBufferCapacity = 8)

    /** Emits a (meetingId, member, inviter) triple when an invited participant joins a meeting. */
    val memberJoined =
        MutableSharedFlow<Triple<Int, String, String>>(extraBufferCapacity = 8)

    /**
     * SupervisorJob keeps one failing backend block from cancelling the scope and every later
     * command. Main keeps each block on the thread that mutates groups.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private const val TAG = "NorritixGroup"

    fun start() {
        // Only loads the list; refresh later by calling load again.
        load()
    }

    fun load() {
        scope.launch { loadGroups() }
    }

    /**
     * Fan a change of a group/meeting out to its members via a GROUP_UPDATED frame.
     * `pending` = Sovereign-IDs just added (not yet members); their uuids and names ride along.
     */
    fun broadcastUpdate(
        groupId: Int,
        systemId: String?,
        name: String,
        change: String, // e.g. "created" | "invited" | "cancelled" | "left" | "deleted"
        pending: List<String> = emptyList(),
        series: MeetingSeriesInfo? = null,
    ) {
        // A fresh `msgId` identifies this frame, so a repeated delivery can be recognized.
        val payload = JSONObject()
            .put("groupId", groupId)
            .put("groupName", name)
            .put("groupChange", change)
            .put("msgId", UUID.randomUUID().toString())
        // when the change adds NEW people, carry their ids and names.
        if (pending.isNotEmpty()) {
            // The uuids and names arrays are index-aligned: name i belongs to uuid i. Names are
            // looked up when the frame is built.
            payload.put("pendingUuids", JSONArray(pending))
            payload.put("pendingNames", JSONArray(pending.map { PendingInvites.nameOf(it) }))
        }
        // A recurring meeting group: piggyback its full series on the broadcast, so a participant can
        // mirror every occurrence, not just this one group.
        if (series != null) {
            // Same three series keys as the GROUP_INVITE payload, so an invitee and an existing
            // member mirror the series the same way.
            payload.put("meetingRepeat", series.repeat)
                .put("meetingRepeatCount", series.count)
                .put("meetingSeries", JSONArray(series.groupIds))
        }
        SignalingClient.send(
            type = "GROUP_UPDATED",
            to = ChatManager.groupKey(groupId, systemId),
            payload = payload,
        )
    }

    /** Create a group; the work runs in a coroutine on [scope]. */
    fun create(name: String, memberIds: List<String>, system: NorritixSystem? = null, onCreated: (Int) -> Unit) {
        scope.launch { createGroupAndNotify(system, name, memberIds, onCreated) }
    }

    /**
     * Create one Timed Group ("meeting") PER start-time in [startEpochs] (a single meeting when just one
     * slot is given), with [memberIds] and the members of [groupKeys] invited. The same [memberIds] are
     * reused for each occurrence; durations are preserved relative to each start.
     */
    fun createMeetingSeries(
        title: String,
        startEpochs: List<Long>,
        durationSec: Long,
        memberIds: List<String>,
        groupKeys: List<String>,
        system: NorritixSystem? = null,
        repeat: MeetingRepeat = MeetingRepeat.ONCE,
    ) {
        // An empty startEpochs returns without creating anything. Exactly one start takes the
        // plain meeting path, with its own invites and no series.
        if (startEpochs.size <= 1) {
            val start = startEpochs.firstOrNull() ?: return
            createMeeting(title, start, start + durationSec, memberIds, groupKeys, system)
            return
        }
        // One recurring run = ONE shared meeting, replicated across each occurrence time. Create them
        // chained (occurrence N's id is known only after the create) and stitch the whole series into
        // every group's meetingSeries.
        val remaining = ArrayDeque(startEpochs)
        // Ids are appended in creation order, which is startEpochs order because each create waits
        // for the previous one.
        val createdIds = ArrayList<Int>()
        val createdStarts = ArrayList<Long>()
        fun createNext() {
            // Each occurrence's callback calls createNext, so the deque is drained one create at a
            // time, never in parallel.
            val next = remaining.removeFirstOrNull()
            if (next == null) {
                // All occurrences created — register the full series on each, then invite once.
                val first = createdIds.firstOrNull() ?: return
                // A repeat with no wire name is sent as "daily". The count is the number of start
                // times requested.
                val info = MeetingSeriesInfo(repeat.wireName ?: "daily", startEpochs.size, createdIds.toList())
                // Every created occurrence stores the same info, so any of them can later
                // re-advertise the whole series.
                createdIds.forEach { id -> MeetingSeries.set(info, id, system?.id) }
                scope.launch {
                    // Invites go out once, against the first created occurrence and its times. The
                    // series in the payload, plus pending entries on every occurrence, cover the rest.
                    inviteParticipants(
                        first,
                        meetingName(title),
                        createdStarts[0],
                        createdStarts[0] + durationSec,
                        memberIds,
                        groupKeys,
                        system,
                        info,
                    )
                    // Counts the occurrences actually created, which can be fewer than requested.
                    ChatManager.notices.tryEmit(L("{0} meetings created", createdIds.size))
                }
                return
            }
            // quiet and sendInvites=false stop each occurrence from inviting and notifying on its
            // own; the single invite pass above does it after the last create.
            createMeeting(
                title,
                next,
                next + durationSec,
                memberIds,
                groupKeys,
                system,
                quiet = true,
                sendInvites = false,
                onDone = { ok -> if (!ok) createNext() },
                onCreated = { id ->
                    createdIds.add(id)
                    createdStarts.add(next)
                    createNext()
                },
            )
        }
        createNext()
    }

    /**
     * A blank or whitespace-only title becomes the localized "Meeting".
     */
    internal fun meetingName(title: String) = title.trim().ifEmpty { L("Meeting") }

    /** Invite [memberIds] and the members of the groups in [groupKeys] to meeting [gid]. */
    internal suspend fun inviteParticipants(
        gid: Int,
        name: String,
        startEpoch: Long,
        endEpoch: Long,
        memberIds: List<String>,
        groupKeys: List<String>,
        system: NorritixSystem?,
        series: MeetingSeriesInfo? = null,
    ) {
        // On a non-default system, the invites go out under that system's identity and name.
        val myId = if (system == null) Identity.norritixId() else NorritixSystems.norritixIdFor(system)
        val myName = if (system == null) Identity.name() else NorritixSystems.myNameOn(system).ifEmpty { Identity.name() }
        // A recurring meeting re-advertises its full series in each invite; every occurrence shares
        // meetingRepeat + the complete ordered groupIds.
        val seriesGroups = series?.groupIds ?: listOf(gid)
        // Shared by direct ids and group members, so someone listed both ways is invited once.
        val invited = hashSetOf<String>()
        fun invite(pid: String, displayName: String? = null) {
            // Empty ids and our own id are skipped. add() returning false marks a duplicate.
            if (pid.isEmpty() || pid == myId || !invited.add(pid)) return
            // Records which system the invitee was reached on before the invite is sent.
            if (system != null) ChatManager.notePeerSystem(pid, system.id)
            val invite = JSONObject()
                .put("text", myName).put("groupId", gid).put("groupName", name)
                .put("meetingStart", startEpoch).put("meetingEnd", endEpoch)
            if (series != null) {
                invite.put("meetingRepeat", series.repeat)
                    .put("meetingRepeatCount", series.count)
                    .put("meetingSeries", JSONArray(series.groupIds))
            }
            SignalingClient.send(type = "GROUP_INVITE", to = pid, payload = invite)
            // track each invitee as PENDING of every occurrence.
            seriesGroups.forEach { sid -> PendingInvites.add(sid, system?.id, pid, displayName) }
            // Name order: the given display name, then the friend's name, then the localized
            // "Norritix". Empty names count as missing.
            val who = displayName?.takeIf { it.isNotEmpty() } ?: FriendManager.friends.value
                .firstOrNull { it.uuid == pid }?.name?.takeIf { it.isNotEmpty() } ?: L("Norritix")
            HistoryStore.record(
                ChatManager.groupKey(gid, system?.id), name,
                HistoryKind.MEETING_INVITED,
                startEpoch.toString() + "|" + who,
            )
        }
        memberIds.forEach { invite(it) }
        // Only groups on the same system as the meeting are expanded. A failed member fetch is
        // ignored (getOrNull), and that group adds nobody.
        groups.value.filter { it.key in groupKeys && it.systemId == system?.id }.forEach { g ->
            SouverainsApi.getGroupMembers(myId, g.id, system).getOrNull()
                ?.forEach { invite(it.uuid, it.name) }
        }
        // Announce the invited participants to the group so existing members update their roster.
        broadcastUpdate(gid, system?.id, name, "created", invited.toList(), series)
    }

    /**
     * Create a Timed Group ("meeting") exactly like a group, plus its start and end times.
     * [memberIds] (Sovereign-IDs) and [groupKeys] add the members/groups to invite.
     */
    fun createMeeting(
        title: String,
        startEpoch: Long,
        endEpoch: Long,
        memberIds: List<String>,
        groupKeys: List<String>,
        system: NorritixSystem? = null,
        quiet: Boolean = false,
        sendInvites: Boolean = true,
        onDone: (Boolean) -> Unit = {},
        onCreated: (Int) -> Unit = {},
    ) {
        scope.launch {
            createMeetingAndNotify(
                system,
                title,
                startEpoch,
                endEpoch,
                sendInvites,
                memberIds,
                groupKeys,
                quiet,
                onCreated,
                onDone,
            )
        }
    }

    /** Mark ourselves absent from a meeting (stay a member) and tell the group. */
    fun cannotAttend(m: GroupProfile) = setAttendance(m, absent = true, leaving = false)

    /** Clear the absent flag (you're attending again) and tell the group. */
    fun canAttend(m: GroupProfile) = setAttendance(m, absent = false, leaving = false)

    /** Leave the Whole Group (you LEFT the whole meeting) and tell the group. */
    fun leaveMeeting(m: GroupProfile) = setAttendance(m, absent = true, leaving = true)

    /** Return to the Whole Group (you're back in the whole meeting) and tell the group. */
    fun enterMeeting(m: GroupProfile) = setAttendance(m, absent = false, leaving = true)

    private fun setAttendance(m: GroupProfile, absent: Boolean, leaving: Boolean) {
        // No-op for a non-meeting or when the flag already has this value, so a repeated tap sends
        // no duplicate notice or history line.
        if (!m.isMeeting || m.meetingAbsent == absent) return
        groups.value = groups.value.map { if (it.key == m.key) it.copy(meetingAbsent = absent) else it }
        // The default system is treated like no system (null), so names and ids come from the
        // local Identity.
        val mine = NorritixSystems.byId(m.systemId).let { if (it?.isDefault == true) null else it }
        val myId = NorritixSystems.myIdFor(m.systemId)
        val myName = mine?.let { NorritixSystems.myNameOn(it).ifEmpty { Identity.name() } } ?: Identity.name()
        // leaving picks left/entered; otherwise absent/attending. absent picks the direction.
        val text = if (leaving) {
            if (absent) MeetingText.left(myName, m.name) else MeetingText.entered(myName, m.name)
        } else {
            if (absent) MeetingText.cannotAttend(myName, m.name) else MeetingText.willAttend(myName, m.name)
        }
        // The backend update runs later. The frame, local notice and history line below go out
        // right away, whatever its outcome.
        scope.launch { pro.norritix.shared.setAttendance(myId, m, absent, mine) }
        // sends an in-band system notice to the group
        SignalingClient.send(
            type = "GROUP_MESSAGE",
            to = m.key,
            payload = JSONObject()
                .put("text", text)
                .put("msgId", UUID.randomUUID().toString())
                .put("groupId", m.id)
                .put("groupName", m.name)
                .put("senderName", myName)
                .put("groupSystem", true)
                .put("meetingAbsent", true),
        )
        ChatManager.addGroupSystemLocal(m.id, text, m.systemId)
        // A history line for this meeting: I left / entered it, or went absent / came back.
        // Details carry the meeting's start time.
        HistoryStore.record(
            m.key,
            m.name,
            if (leaving) {
                if (absent) HistoryKind.MEETING_LEFT else HistoryKind.MEETING_ENTERED
            } else {
                if (absent) HistoryKind.MEETING_ABSENT else HistoryKind.MEETING_ATTEND
            },
            m.meetingStart?.toString(),
        )
        // Lets an open roster refresh right away.
        membersChanged.tryEmit(m.id)
    }

    /** Cancel a meeting we manage: notifies the participants, flags the local row, closes its chat
     * and archives it as cancelled. */
    fun cancelMeeting(groupId: Int) {
        // Only a meeting on the default system (systemId null) is broadcast as cancelled or
        // flagged here.
        val myMeeting = groups.value.firstOrNull { it.id == groupId && it.systemId == null }
        if (myMeeting != null) broadcastUpdate(groupId, null, myMeeting.name, "cancelled")
        // keep the row in the local list (just flagged) instead of dropping it.
        groups.value = groups.value.map { if (it.id == groupId && it.systemId == null) it.copy(meetingActive = false) else it }
        ChatManager.closeGroupChatIfOpen(groupId, null)
        // Pass the freshly-updated list so the archive sees the flagged row.
        MeetingArchive.recordCancelled(groups.value)
        scope.launch { pro.norritix.shared.cancelMeeting(groupId) }
    }

    /** Edit a meeting we manage (title and/or dates). Only the given fields change; null keeps the
     * current value. Updates the row, then syncs the change in a coroutine. */
    fun updateMeeting(groupId: Int, title: String?, startEpoch: Long?, endEpoch: Long?) {
        // A blank title is treated as no change, so the name is never set empty.
        val newTitle = title?.trim()?.takeIf { it.isNotEmpty() }
        // Captured before the list is rewritten, so the block gets the pre-edit values.
        val old = groups.value.firstOrNull { it.id == groupId && it.systemId == null }
        groups.value = groups.value.map {
            if (it.id == groupId && it.systemId == null) {
                it.copy(
                    name = newTitle ?: it.name,
                    meetingStart = startEpoch ?: it.meetingStart,
                    meetingEnd = endEpoch ?: it.meetingEnd,
                )
            } else {
                it
            }
        }
        scope.launch { pro.norritix.shared.updateMeeting(groupId, newTitle, startEpoch, endEpoch, old) }
    }

    /**
     * End a meeting: close it (end = now) while KEEPING its profile, then finish the rest in a
     * coroutine on [scope].
     */
    fun endMeeting(groupId: Int, systemId: String?) {
        // Epoch seconds, the unit of meetingStart/meetingEnd.
        val now = System.currentTimeMillis() / 1000
        val meeting = groups.value.firstOrNull { it.id == groupId && it.systemId == systemId } ?: return
        // Close it (end = now) and KEEP the row.
        // An ended meeting is PAST, so its start must lie before now: a start at or after now moves to now - 1.
        val origStart = meeting.meetingStart ?: now
        // Example: now=1000. A start of 900 is kept; a start of 1200, or no start (taken as now),
        // becomes 999.
        val keptStart = if (origStart < now) origStart else now - 1
        groups.value = groups.value.map {
            if (it.id == groupId && it.systemId == systemId) it.copy(meetingStart = keptStart, meetingEnd = now) else it
        }
        Log.i(TAG, "meeting $groupId ended by the organizer")
        val myName = Identity.name()
        val notice = MeetingText.ended(myName, meeting.name)
        // origStart is passed as well, so finishMeeting still has the start before any clamping.
        scope.launch { finishMeeting(systemId, groupId, keptStart, now, meeting, notice, myName, origStart) }
    }

    /** Apply a meeting title/start/end change received from the creator. Updates the local row in
     * place. Only ever touches a meeting we already have; leaves its call when the meeting ended. */
    fun applyMeetingUpdate(
        groupId: Int,
        systemId: String?,
        name: String,
        startEpoch: Long,
        endEpoch: Long?,
        /** Who ended it, for the group-call end notice; null or empty if unknown. */
        by: String? = null,
        /** True when the update explicitly ENDS the meeting. */
        ended: Boolean = false,
    ) {
        // Set inside map; it stays false when no matching meeting exists, and the update is then
        // dropped.
        var touched = false
        groups.value = groups.value.map {
            if (it.id == groupId && it.systemId == systemId && it.isMeeting) {
                touched = true
                // An empty name keeps the old one. Start and end are replaced, and a null endEpoch
                // clears the end.
                it.copy(name = name.ifEmpty { it.name }, meetingStart = startEpoch, meetingEnd = endEpoch)
            } else {
                it
            }
        }
        if (!touched) return
        membersChanged.tryEmit(groupId)
        // Ended explicitly, or its end is (nearly) reached.
        val endsNow = ended || (endEpoch != null && endEpoch <= System.currentTimeMillis() / 1000 + 30)
        val session = GroupCallManager.session.value
        // Leaves only when the active call is this meeting's call on the same system. Any other
        // call is untouched.
        if (endsNow && session != null && session.meeting && session.groupId == groupId && session.systemId == systemId) {
            val who = by?.takeIf { it.isNotEmpty() } ?: run {
                val g = groups.value.firstOrNull { it.id == groupId && it.systemId == systemId }
                // Without a sender name, uses the admin's name from the call roster, then the
                // localized "Norritix".
                g?.adminUuid?.let { GroupCallManager.memberNames.value[it] } ?: L("Norritix")
            }
            Log.i(TAG, "meeting $groupId ended by $who — leaving its call")
            GroupCallManager.leaveCall()
            ChatManager.notices.tryEmit(MeetingText.endedBy(who))
        }
    }

    /** Accept a group invitation. A timed group ("meeting") carries its start/end in the invite and
     * we keep them. */
    fun acceptInvite(
        inviterId: String,
        inviterName: String,
        groupId: Int,
        groupName: String,
        meetingStart: Long? = null,
        meetingEnd: Long? = null,
        series: MeetingSeriesInfo? = null,
    ) {
        scope.launch {
            pro.norritix.shared.acceptInvite(inviterId, groupName, groupId, meetingStart, meetingEnd, inviterName, series)
        }
    }

    /** Update this group's About us (description). Mutates locally, then syncs in a coroutine. */
    fun updateAbout(groupId: Int, aboutUs: String) {
        val text = aboutUs.trim()
        // The text is trimmed before storing, so the synced value equals the local one.
        groups.value = groups.value.map { if (it.id == groupId && it.systemId == null) it.copy(aboutUs = text) else it }
        scope.launch { pro.norritix.shared.updateAbout(groupId, text) }
    }

    /** Leave a group. */
    fun leave(groupId: Int, systemId: String? = null) {
        val g = groups.value.firstOrNull { it.id == groupId && it.systemId == systemId }
        // An unknown group still gets a history line and broadcast, under the localized "the
        // Group".
        val name = g?.name ?: L("the Group")
        // record the left group in the history, except for a meeting
        if (g == null || !g.isMeeting) {
            HistoryStore.record(ChatManager.groupKey(groupId, systemId), name, HistoryKind.GROUP_LEFT, imageBase64 = g?.imageBase64)
        }
        // Needs only the name captured above, not the list row removed below.
        broadcastUpdate(groupId, systemId, name, "left") // tell the rest of the group we left
        groups.value = groups.value.filterNot { it.id == groupId && it.systemId == systemId }
        ChatManager.closeGroupChatIfOpen(groupId, systemId)
        // "you left the group" system notice into the group chat
        ChatManager.sendGroupSystem(groupId, name, L("{0} left the Group", Identity.name()), false, systemId)
        // null for the default system, matching the null-means-default rule of systemId.
        val mine = NorritixSystems.byId(systemId)?.takeIf { !it.isDefault }
        scope.launch { leaveGroupRemote(systemId, groupId, mine) }
    }

    /**
     * Remove [memberId] (their Sovereign-ID uuid) from a group, announcing it to them over signaling.
     * [memberName] is the real name for the history line — empty falls back to the localized "Norritix".
     */
    fun removeMember(groupId: Int, groupName: String, memberId: String, memberName: String = "") {
        // Never removes ourselves and ignores an empty id.
        if (memberId.isEmpty() || memberId == Identity.norritixId()) return
        // tell the removed member.
        SignalingClient.send(
            type = "GROUP_REMOVED",
            to = memberId,
            payload = JSONObject()
                .put("text", Identity.name())
                .put("groupId", groupId)
                .put("groupName", groupName),
        )
        // records a LOCAL "removed X" history line on the group.
        val grp = groups.value.firstOrNull { it.id == groupId && it.systemId == null }
        val who = memberName.ifEmpty { L("Norritix") }
        if (grp != null && grp.isMeeting) {
            HistoryStore.record(
                grp.key,
                grp.name,
                HistoryKind.MEETING_MEMBER_REMOVED,
                (grp.meetingStart ?: "").toString() + "|" + who,
            )
        } else {
            HistoryStore.record(
                ChatManager.groupKey(groupId),
                groupName.ifEmpty { grp?.name.orEmpty() },
                HistoryKind.GROUP_MEMBER_REMOVED,
                who,
            )
        }
        scope.launch { removeMemberAndBroadcast(groupId, memberId, groupName, grp) }
    }

    /** Delete a group (and notify others). */
    fun delete(groupId: Int) {
        val g = groups.value.firstOrNull { it.id == groupId && it.systemId == null }
        if (g != null && !g.isMeeting) {
            // Meetings are not recorded as a deleted group.
            HistoryStore.record(g.key, g.name, HistoryKind.GROUP_DELETED, imageBase64 = g.imageBase64)
        }
        // Tell the members the group is deleted.
        val mine = groups.value.firstOrNull { it.id == groupId && it.systemId == null }
        // Only a group on the default system is broadcast as deleted.
        if (mine != null) broadcastUpdate(groupId, null, mine.name, "deleted")
        groups.value = groups.value.filterNot { it.id == groupId && it.systemId == null }
        ChatManager.closeGroupChatIfOpen(groupId)
        scope.launch { deleteGroupRemotely(groupId) }
    }

    /**
     * Invite additional Sovereigns (by id) to an existing group: sends each a fresh GROUP_INVITE
     * and records it as pending. No backend group change here.
     */
    fun inviteMore(groupId: Int, groupName: String, memberIds: List<String>) {
        val myId = Identity.norritixId()
        // When the group being grown is a meeting, every invitee gets the FULL meeting payload
        // (start/end, series) in its GROUP_INVITE.
        val meeting = groups.value.firstOrNull { it.id == groupId && it.systemId == null && it.isMeeting }
        // Empty ids and our own id are dropped before any frame is sent.
        val targets = memberIds.filter { it.isNotEmpty() && it != myId }
        targets.forEach { pid ->
            if (meeting != null) {
                // sendInvite handles pending, broadcast and history itself, so the plain-group
                // steps below are not repeated.
                sendInvite(meeting, pid, resend = false)
            } else {
                SignalingClient.send(
                    type = "GROUP_INVITE",
                    to = pid,
                    payload = JSONObject().put("text", Identity.name()).put("groupId", groupId).put("groupName", groupName),
                )
                PendingInvites.add(groupId, null, pid)
                // record it once per invite sent.
                broadcastUpdate(groupId, null, groupName, "invited", pending = listOf(pid))
                HistoryStore.record(
                    ChatManager.groupKey(groupId),
                    groupName,
                    HistoryKind.GROUP_INVITED,
                    FriendManager.friends.value.firstOrNull { it.uuid == pid }?.name?.ifEmpty { null } ?: L("Norritix"),
                )
            }
        }
        if (memberIds.isNotEmpty()) ChatManager.notices.tryEmit(L("Invite sent"))
    }

    /** Send (or re-send) a GROUP_INVITE for [group] to [recipientUuid], carrying the group's current
     * detail, and record a "pending invite" for this group. For a timed group the meeting start/end
     * and series are carried too. */
    private fun sendInvite(group: GroupProfile, recipientUuid: String, resend: Boolean) {
        // The default system counts as null here too, so the invite is sent under the local
        // identity.
        val mine = NorritixSystems.byId(group.systemId).let { if (it?.isDefault == true) null else it }
        val myName = mine?.let { NorritixSystems.myNameOn(it).ifEmpty { Identity.name() } } ?: Identity.name()
        // note the system we invited them from
        if (mine != null) ChatManager.notePeerSystem(recipientUuid, mine.id)
        val payload = JSONObject()
            .put("text", myName).put("groupId", group.id).put("groupName", group.name)
        // Without a series, the recipient is pending only on this group.
        var seriesGroups = listOf(group.id)
        if (group.isMeeting) {
            // Start and end are added only when set, so a meeting missing one omits the key rather
            // than sending null.
            group.meetingStart?.let { payload.put("meetingStart", it) }
            group.meetingEnd?.let { payload.put("meetingEnd", it) }
            // serialize the WHOLE meeting series so the invitee can mirror every occurrence, not just
            // this one — same piggyback the broadcastUpdate path carries.
            MeetingSeries.get(group.id, group.systemId)?.let { s ->
                payload.put("meetingRepeat", s.repeat)
                    .put("meetingRepeatCount", s.count)
                    .put("meetingSeries", JSONArray(s.groupIds))
                // With a series, the recipient becomes pending on every occurrence.
                seriesGroups = s.groupIds
            }
        }
        SignalingClient.send(type = "GROUP_INVITE", to = recipientUuid, payload = payload)
        // pend the recipient under EVERY occurrence of the series.
        seriesGroups.forEach { sid -> PendingInvites.add(sid, group.systemId, recipientUuid) }
        // push the pending uuid to the existing members.
        broadcastUpdate(
            group.id,
            group.systemId,
            group.name,
            "invited",
            pending = listOf(recipientUuid),
            series = if (group.isMeeting) MeetingSeries.get(group.id, group.systemId) else null,
        )
        // History details = "<name>" for a group, "<start>|<name>" for a meeting.
        // Resend is the same line under its own kind.
        val recipientName = FriendManager.friends.value.firstOrNull { it.uuid == recipientUuid }
            ?.name?.ifEmpty { null } ?: L("Norritix")
        if (group.isMeeting) {
            HistoryStore.record(group.key, group.name,
                if (resend) HistoryKind.MEETING_INVITE_RESENT else HistoryKind.MEETING_INVITED,
                (group.meetingStart ?: "").toString() + "|" + recipientName)
        } else {
            HistoryStore.record(group.key, group.name,
                if (resend) HistoryKind.GROUP_INVITE_RESENT else HistoryKind.GROUP_INVITED,
                recipientName, imageBase64 = group.imageBase64)
        }
    }

    /** Re-send a group invitation to [uuid] (a Sovereign-ID) on the group [group]. */
    fun resendInvite(group: GroupProfile, uuid: String) {
        val mine = NorritixSystems.byId(group.systemId).let { if (it?.isDefault == true) null else it }
        // The self check uses the identity of the group's own system, not only the default one.
        val myId = mine?.let { NorritixSystems.norritixIdFor(it) } ?: Identity.norritixId()
        if (uuid.isEmpty() || uuid == myId) return
        sendInvite(group, uuid, resend = true)
        ChatManager.notices.tryEmit(L("Invite resent"))
    }

    /** Reject a group invitation from [inviterId]. */
    fun rejectInvite(inviterId: String, groupId: Int, groupName: String) {
        // turn the invite card into the localized confirmation. An unnamed group reads as "the group".
        val shown = groupName.ifEmpty { L("the group") }
        // The card is resolved locally before the reject frame is sent, so the UI changes whatever
        // happens to the frame.
        ChatManager.resolveGroupInviteCard(inviterId, groupId, L("You declined to join {0}", shown))
        SignalingClient.send(
            type = "GROUP_REJECT",
            to = inviterId,
            payload = JSONObject().put("text", Identity.name()).put("groupId", groupId),
        )
    }

    fun handle(json: JSONObject) {
        val type = json.optString("type")
        val from = json.optString("sender")
        val fromName = json.optString("text")
        // A frame without a groupId reaches the handler as -1.
        val groupId = json.optInt("groupId", -1)
        val groupName = json.optString("groupName")
        // Learn which system the counterpart answers on when this frame came from one of ours.
        val frameSystem = ChatManager.frameSystemId(json)
        // Noted synchronously, so the peer's system is known before the handler coroutine runs.
        if (frameSystem != null && from.isNotEmpty()) ChatManager.notePeerSystem(from, frameSystem)
        scope.launch { handleGroupSignal(type, groupId, from, json, fromName, groupName, frameSystem) }
    }

    /**
     * Handles one `GROUP_*` / `MEETING_*` signal from a peer: updates [GroupManager.groups], pending invites,
     * chat notices and history, and reloads the groups where the signal calls for it.
     */
    private suspend fun handleGroupSignal(type: String?, gid: Int, senderId: String, json: JSONObject, senderDisplayName: String, groupName: String, systemId: String?) {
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
                    val stillPending = PendingInvites.pending(gid, systemId).map { it.uuid }
                    if (stillPending.isNotEmpty()) GroupManager.broadcastUpdate(gid, systemId, gName, "invited", stillPending, MeetingSeries.get(gid, systemId))
                }
            }
            "GROUP_INVITE" -> {
                if (gid < 0 || senderId.isEmpty()) return
                // An invite for a group I'm already in: answer with an alreadyMember join so the inviter resyncs.
                if (GroupManager.groups.value.any { it.id == gid && it.systemId == systemId }) {
                    Log.i("NorritixGroup", "group invite for $gid from ${senderId.take(8)}…: already a member → resync")
                    SignalingClient.send("GROUP_JOIN", senderId, JSONObject().put("text", Identity.name()).put("groupId", gid).put("alreadyMember", true))
                    return
                }
                Log.i("NorritixGroup", "group invite from ${senderId.take(8)}… (group $gid)")
                val start = json.optLong("meetingStart", 0).takeIf { it > 0 }
                val end = json.optLong("meetingEnd", 0).takeIf { it > 0 }
                // Land it as a card in the inviter's thread; the invite is not added to groups here.
                ChatManager.addGroupInviteCard(senderId, senderDisplayName, gid, groupName, start, end, MeetingSeriesInfo.fromSignal(json))
                // History: a meeting invite received (carries the slot), else a group one.
                val invKey = ChatManager.groupKey(gid, systemId)
                if (start != null) HistoryStore.record(invKey, groupName, HistoryKind.MEETING_INVITE_RECEIVED, start.toString())
                else HistoryStore.record(invKey, groupName, HistoryKind.GROUP_INVITE_RECEIVED)
            }
            "GROUP_REJECT" -> {
                // The invitee declined — drop them from pending invites and note it.
                if (gid >= 0) PendingInvites.remove(gid, systemId, senderId)
                ChatManager.notices.tryEmit(W(L("{0} declined your group invite", senderDisplayName.ifEmpty { L("A friend") })))
            }
            "MEETING_UPDATED" -> {
                // Re-time a known meeting; ignored without a group id or a start time.
                val start = json.optLong("meetingStart", 0)
                if (gid >= 0 && start > 0) {
                    val end = json.optLong("meetingEnd", 0).takeIf { it > 0 }
                    GroupManager.applyMeetingUpdate(gid, systemId, groupName, start, end, json.optString("senderName"))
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
}
