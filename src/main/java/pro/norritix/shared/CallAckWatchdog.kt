/*
 * Waits 15 s, then aborts the accepted call through CallManager only if the ack guard still holds
 * this same id; cancelling the coroutine first skips the abort.
 */
package pro.norritix.shared

import kotlinx.coroutines.delay

/** Aborts the accepted 1:1 call when the caller never confirms it within 15 s. */
internal suspend fun callAckWatchdog(norritixId: String, name: String) {
    delay(15_000)
    // A guard cleared or re-armed for another Norritix meanwhile is left alone.
    if (CallManager.awaitingCallAck == norritixId) {
        Log.w("NorritixCallMgr", "no confirmation from ${norritixId.take(6)} — aborting the call")
        CallManager.abortUnconfirmedCall(name)
    }
}
