package pro.norritix.shared

import org.json.JSONObject
import java.util.UUID

/**
 * Pushes a meeting edit, reloads the groups, and announces a reschedule or a
 * rename to the members.
 */
internal suspend fun updateMeeting(
    groupId: Int,
    name: String?,
    startEpoch: Long?,
    endEpoch: Long?,
    before: SouverainsApi.GroupProfile?,
) {
    // On a failure the reload puts back the server's values and nothing is announced.
    val saved = SouverainsApi.updateMeeting(Identity.norritixId(), groupId, name, startEpoch, endEpoch)
        .onFailure { Log.w("NorritixGroup", "update_meeting failed: ${it.message}") }.isSuccess
    loadGroups() // re-pull so the profile reflects the new values.
    if (!saved) return
    // Groups with a systemId end here unannounced.
    val g = GroupManager.groups.value.firstOrNull { it.id == groupId && it.systemId == null } ?: return
    // Members only hear about material changes: a reschedule posts the full
    // time range, a rename posts just the new name; anything else stays silent.
    val rescheduled = (startEpoch != null && before?.meetingStart != startEpoch) ||
        (endEpoch != null && before?.meetingEnd != endEpoch)
    // A null name means unchanged; without before, any given name counts as a rename.
    val renamed = name != null && name != before?.name
    if (!rescheduled && !renamed) return
    val myName = Identity.name()
    // Reschedule wins over rename. Times are reloaded seconds, scaled to milliseconds (1700000000
    // → 1700000000000); a null start becomes 0.
    val text = if (rescheduled) {
        MeetingText.rescheduled(myName, g.name, MeetingFormat.dayDateTimeRange((g.meetingStart ?: 0L) * 1000, g.meetingEnd?.times(1000)))
    } else MeetingText.renamed(myName, g.name)
    JSONObject().put("text", text).put("msgId", UUID.randomUUID().toString())
        .put("groupId", g.id).put("groupName", g.name).put("senderName", myName).put("groupSystem", true)
        .apply { g.meetingStart?.let { put("meetingStart", it) }; g.meetingEnd?.let { put("meetingEnd", it) } }
        .let { SignalingClient.send("GROUP_MESSAGE", g.key, it) }
    ChatManager.addGroupSystemLocal(g.id, text, g.systemId)
}
