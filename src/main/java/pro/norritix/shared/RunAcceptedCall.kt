package pro.norritix.shared

/** The callee's side of an accepted 1:1 call: tells the caller's ringing device that this device
 *  answered (CALL_ACCEPT), waits for its confirmation, then starts the engine as the answerer. */
internal suspend fun runAcceptedCall(inc: CallNorritix) {
    SignalingClient.send("CALL_ACCEPT", inc.norritixId, CallManager.targeted())
    // CALL_ACCEPT_ACK (or the caller's offer) clears the guard; without it the call is aborted.
    CallManager.armCallAckGuard(inc.norritixId, inc.name)
    val servers = CallManager.ensureIce()
    // ensureIce suspends: the call may have ended or been replaced meanwhile.
    if (CallManager.active.value?.norritixId != inc.norritixId) return
    CallManager.startClient(asCaller = false, video = inc.video, servers = servers)
}
