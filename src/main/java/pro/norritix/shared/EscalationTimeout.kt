/*
 * Waits 15 seconds after an escalation, then hands the call id to CallManager's fallback.
 */
package pro.norritix.shared

import kotlinx.coroutines.delay

/** The host has 15 s to confirm an escalation; then the friends are rung directly
 *  ([CallManager.escalateFallback] ignores an escalation that was confirmed meanwhile). */
internal suspend fun escalationTimeout(callId: Int) {
    delay(15_000)
    CallManager.escalateFallback(callId)
}
