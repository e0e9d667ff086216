package pro.norritix.shared

import kotlinx.coroutines.delay

/**
 * Boucle de présence d'une réunion : tant qu'on y est, renouvelle la présence
 * toutes les 5 min, puis s'arrête dès qu'on l'a quittée.
 */
internal suspend fun meetingPresenceLoop() {
    while (true) {
        // The delay comes first, so the first renewal happens 5 min after start, not immediately.
        delay(MeetingRules.presenceHeartbeatMs)
        val s = GroupCallManager.session.value
        if (s?.meetingJoined == true) GroupCallManager.setPresence(true, false)
        else return
    }
}
