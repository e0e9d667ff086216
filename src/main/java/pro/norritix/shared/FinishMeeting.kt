/*
 * Ends a meeting by saving its end time on the server under the id for systemId, broadcasting a
 * system message to the group with the start and end times, and then adding the same text to the
 * local chat. A failed server update is only logged, and the broadcast still goes out.
 */
package pro.norritix.shared

import org.json.JSONObject
import java.util.UUID

internal suspend fun finishMeeting(systemId: String?, groupId: Int, start: Long, now: Long, meeting: SouverainsApi.GroupProfile, text: String, myName: String, origStart: Long) {
    val myId = NorritixSystems.myIdFor(systemId)
    // The start is sent only if it changed: a start of 1000 with origStart 1000 sends null.
    SouverainsApi.updateMeeting(myId, groupId, meetingAt = null, meetingStart = if (start != origStart) start else null, meetingEnd = now).onFailure { Log.w("NorritixGroup", "update_meeting (end) failed: ${it.message}") }
    // Announce the end of the meeting to the group, then record it locally.
    SignalingClient.send(
        "GROUP_MESSAGE", meeting.key,
        JSONObject()
            .put("text", text)
            .put("msgId", UUID.randomUUID().toString())
            .put("groupId", meeting.id)
            .put("groupName", meeting.name)
            .put("senderName", myName)
            .put("groupSystem", true)
            .put("meetingStart", start)
            .put("meetingEnd", now)
            .put("meetingEnded", true)
    )
    ChatManager.addGroupSystemLocal(meeting.id, text, meeting.systemId)
}
