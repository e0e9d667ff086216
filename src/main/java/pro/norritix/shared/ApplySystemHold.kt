package pro.norritix.shared

// System HOLD, mirrored with the in-app hold state. `true` = hold, `false` =
// resume. Does nothing without an active call or when the state is unchanged;
// otherwise updates the client and tells the peer (CALL_HOLD).
fun applySystemHold(held: Boolean) {
    if (CallManager.active.value != null && CallManager.onHold.value != held) {
        Log.i("NorritixCallMgr", if (held) "HOLD" else "resume")
        CallManager.onHold.value = held
        // The current mute state is passed along with the hold flag.
        CallManager.client?.setHeld(held, CallManager.muted.value)
        // The peer is told only when a current norritix is set; otherwise the hold stays local.
        CallManager.currentNorritix?.let {
            SignalingClient.send("CALL_HOLD", it, CallManager.targeted().put("held", held))
        }
    }
}
