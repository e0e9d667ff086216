/*
 * Stops this device's ringing when another of my devices took the group call, provided the ring is
 * for the same group.
 */
package pro.norritix.shared

import org.json.JSONObject

/** GROUP_CALL_TAKEN from another of my devices: it answered, declined or entered the meeting, so
 *  this device stops ringing for that group. */
internal fun onTakenElsewhere(json: JSONObject) {
    // A message without a groupId reads as -1.
    val gid = json.optInt("groupId", -1)
    val inc = GroupCallManager.incoming.value ?: return
    if (inc.groupId != gid) return
    Log.i("NorritixGroupCallMgr", "group=$gid taken on my other device (meeting=${json.optBoolean("meeting")}) — stop ringing")
    GroupCallManager.stopRing()
    GroupCallManager.incoming.value = null
}
