package pro.norritix.shared

/**
 * Meeting save-and-invite workflow.
 */

/**
 * Create a meeting on [system] (null = home) and, if [sendInvites], invite every person
 * in [memberIds] plus the members of every group in [groupKeys]. Every local write
 * (group mirror, chat line, history, invites) is anchored to the owning system.
 *
 * @param system      target host — `null` = home, else a helper system
 * @param title       entered title, turned into the meeting name by [GroupManager.meetingName]
 * @param startEpoch  start time
 * @param endEpoch    end time
 * @param sendInvites whether to invite the chosen people / groups
 * @param memberIds   contact uuids to invite
 * @param groupKeys   group keys whose members get invited
 * @param quiet       true keeps the "meeting created" notice silent
 * @param onCreated   fired with the new group `gid` once created and recorded.
 * @param onDone      true on success, false on failure (notice already shown).
 */
internal suspend fun createMeetingAndNotify(
    system: NorritixSystem?,
    title: String,
    startEpoch: Long,
    endEpoch: Long,
    sendInvites: Boolean,
    memberIds: List<String>,
    groupKeys: List<String>,
    quiet: Boolean,
    onCreated: (Int) -> Unit,
    onDone: (Boolean) -> Unit,
) {
    val myId = system?.let { NorritixSystems.norritixIdFor(it) } ?: Identity.norritixId()
    val myName = system?.let { NorritixSystems.myNameOn(it).ifEmpty { Identity.name() } } ?: Identity.name()
    val name = GroupManager.meetingName(title)
    val result = SouverainsApi.createMeeting(myId, name, startEpoch, endEpoch, system)
    result.onSuccess { (gid, mid) ->
        // Add the meeting to the visible list if it isn't there yet.
        if (GroupManager.groups.value.none { it.id == gid && it.systemId == system?.id }) {
            GroupManager.groups.value = GroupManager.groups.value + SouverainsApi.GroupProfile(
                gid, name, myId, null, null, system?.id, system?.name ?: "", if (mid >= 0) mid else null, startEpoch, endEpoch,
            )
        }
        // Announce in the meeting's chat and record it in history.
        ChatManager.sendGroupSystem(gid, name, MeetingText.created(myName, name), true, system?.id)
        HistoryStore.record(ChatManager.groupKey(gid, system?.id), name, HistoryKind.MEETING_CREATED, startEpoch.toString())
        if (sendInvites) {
            // Invites go out only after the announcement and history line are written.
            GroupManager.inviteParticipants(gid, name, startEpoch, endEpoch, memberIds, groupKeys, system)
        }
        if (!quiet) {
            val text = if (system != null) L("Meeting “{0}” created on {1}", name, system.name)
            else L("Meeting “{0}” created", name)
            ChatManager.notices.tryEmit(text)
        }
        // The reload replaces the entry added above with the listing's version.
        GroupManager.load()
        // onCreated always fires before onDone(true).
        onCreated(gid)
        onDone(true)
    }.onFailure {
        // Failure shows the notice first, then onDone(false). onCreated is not called.
        val text = if (system != null) L("Couldn't create the meeting on {0}", system.name)
        else L("Couldn't create the meeting")
        ChatManager.notices.tryEmit(text)
        onDone(false)
    }
}
