/*
 * Starts a 15-second watchdog and aborts the group call if the caller's roster never came.
 */
package pro.norritix.shared

import kotlinx.coroutines.delay

/** The callee waits 15 s for the caller's GROUP_CALL_ROSTER; without it the call is aborted. */
internal suspend fun guardRoster(groupId: Int, fromName: String) {
    delay(15_000)
    // Aborts only when awaitingRoster still names this group after the wait; if it was cleared or
    // now names another group, nothing happens.
    if (GroupCallManager.awaitingRoster?.groupId == groupId) {
        Log.w("NorritixGroupCallMgr", "no roster for group=$groupId — aborting the call")
        GroupCallManager.abortUnconfirmedGroupCall(fromName)
    }
}
