package pro.norritix.shared

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

fun GroupCallManager.startGroupCall(groupId: Int, name: String, video: Boolean) {
    scope.launch {
        SouverainsApi.getGroupMembers(myId(), groupId, ownerSystem()).onSuccess { members ->
            // Only ring if the call is still in flight. If it was hung up / torn down while the
            // members were loading, bail — otherwise we'd ring peers into a dead call.
            val cur = session.value ?: return@onSuccess
            if (cur.groupId != groupId) return@onSuccess
            // Record the call's system for each other member.
            callSystemId?.let { sid -> members.forEach { if (it.uuid != myId()) ChatManager.notePeerSystem(it.uuid, sid) } }
            // Merged into existing names, so other known uuids are kept and incoming names replace
            // duplicates.
            memberNames.value = memberNames.value + members.associate { it.uuid to it.name }
            rememberImages(members)
            // Ring every member except self; if there is nobody else, just tear down.
            val ringees = members.map { it.uuid }.toMutableSet().also { it.remove(myId()) }
            invited = ringees
            Log.i("NorritixGroupCallMgr", "ringing ${ringees.size} member(s): ${ringees.joinToString { it.take(6) }}")
            if (ringees.isEmpty()) {
                teardown()
                ChatManager.notices.tryEmit(L("No other members in this group yet"))
            } else {
                ringees.forEach { pid ->
                    val ok = SignalingClient.send("GROUP_CALL_REQUEST", pid, JSONObject().put("text", Identity.name()).put("groupId", groupId).put("groupName", name).put("video", video))
                    Log.i("NorritixGroupCallMgr", "ring ${pid.take(6)} sent=$ok")
                }
                // No-answer timeout: if nobody joins within the ring window, end the call so the
                // initiator isn't left alone in it. The ring token ignores timeouts of older rings.
                val ringToken = System.currentTimeMillis()
                noAnswerRing = ringToken
                scope.launch {
                    delay(45_000)
                    val st = session.value ?: return@launch
                    // Only the initiator of this same group call may end it on timeout.
                    if (st.groupId != groupId || !st.isInitiator || noAnswerRing != ringToken) return@launch
                    // Any other member in the roster means someone joined, so the call is left
                    // running.
                    if ((roster - myId()).isEmpty()) {
                        Log.i("NorritixGroupCallMgr", "no answer within the ring window → ending the group call")
                        leaveCall()
                        ChatManager.notices.tryEmit(L("No answer"))
                    }
                }
            }
        }.onFailure { Log.e("NorritixGroupCallMgr", "group_members failed: ${it.message}"); teardown(); ChatManager.notices.tryEmit(L("Could not load the group members")) }
    }
}
