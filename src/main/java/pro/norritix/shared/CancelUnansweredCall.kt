package pro.norritix.shared

import kotlinx.coroutines.delay

// A 1:1 ring expired with no answer: tell the callee to stop ringing
// (CALL_CANCEL), tear the call down and show a "no answer" notice.
suspend fun cancelUnansweredCall(norritixId: String, name: String) {
    val ring = CallManager.outgoing.value
    delay(45_000)
    // Only cancels if this very call is still the outgoing one; answered or replaced calls are
    // untouched.
    if (CallManager.outgoing.value.let { it === ring && it?.norritixId == norritixId }) {
        // remember when this call was cancelled
        CallManager.recentCallCancels[norritixId] = System.currentTimeMillis()
        SignalingClient.send("CALL_CANCEL", norritixId)
        CallManager.teardown()
        // An empty name falls back to "Norritix" in the notice.
        ChatManager.notices.tryEmit(L("No answer from {0}", name.ifEmpty { L("Norritix") }))
    }
}
