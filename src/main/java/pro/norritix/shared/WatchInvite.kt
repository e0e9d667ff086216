/*
 * Times out one person added to a live group call. After the add-ring timeout, if the same call is
 * still up and they are still only invited, it withdraws their ring. It then either ends the call
 * or lets it shrink back.
 */
package pro.norritix.shared

import kotlinx.coroutines.delay
import org.json.JSONObject

/** A person added to a live call who has not answered within [CallLimits.ADD_RING_TIMEOUT_MS] is
 *  dropped like a reject: their ring is withdrawn (LEAVE) and the call ends or shrinks back. */
internal suspend fun watchInvite(s: GroupCallSession, person: SouverainsApi.NorritixProfile) {
    delay(CallLimits.ADD_RING_TIMEOUT_MS)
    // A different session, or none, means this timer's call is already over.
    if (GroupCallManager.session.value?.groupId != s.groupId) return
    // Only someone still ringing: an accept, a reject or a leave already took them out of invited.
    if (!GroupCallManager.invited.remove(person.uuid)) return
    Log.i("NorritixGroupCallMgr", "add: ${person.uuid.take(6)} did not answer — dropped")
    SignalingClient.send("GROUP_CALL_LEAVE", person.uuid, JSONObject().put("groupId", s.groupId))
    if ((GroupCallManager.roster - GroupCallManager.myId()).isEmpty() && GroupCallManager.invited.isEmpty()) {
        GroupCallManager.teardown()
    } else {
        // The dropped person's name comes from the call's member names and falls back to the
        // profile name.
        GroupCallManager.collapseIfOnlyOneToOneLeft(GroupCallManager.memberNames.value[person.uuid] ?: person.name)
    }
}
