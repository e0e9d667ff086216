/*
 * Replays a CALL_TAKEN signal through handleSignal, with my own id as the sender and an empty
 * body.
 */
package pro.norritix.shared

import org.json.JSONObject

/** My own CALL_TAKEN echo: another of my devices answered or declined, so this one stops ringing
 *  (the CALL_TAKEN branch of [handleSignal]). */
internal suspend fun handleTaken() {
    handleSignal("CALL_TAKEN", Identity.norritixId(), JSONObject())
}
