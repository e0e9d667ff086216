package pro.norritix.shared

import kotlinx.coroutines.delay

// Missed-call tracker. After the ring window with no answer, this records a
// missed call only if the same call is still ringing as `incoming`.
internal suspend fun awaitMissedIncomingCall(norritixId: String) {
    val ring = CallManager.incoming.value
    delay(45_000)
    // Re-checked after the wait, so a call answered, declined or replaced meanwhile is left alone.
    if (CallManager.incoming.value.let { it === ring && it?.norritixId == norritixId }) {
        val who = CallManager.incoming.value?.name ?: ""
        val wasVideo = CallManager.incoming.value?.video ?: false
        // Ringing is stopped before the incoming state is cleared.
        CallSounds.ring?.invoke(false)
        CallManager.incoming.value = null
        // Cleared only if it still names this caller, so another call's target survives.
        if (CallManager.currentNorritix == norritixId) { CallManager.targetDevice = null; CallManager.currentNorritix = null }
        ChatManager.registerMissedCall(norritixId, who, wasVideo)
    }
}
