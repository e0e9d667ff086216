package pro.norritix.shared

// The call failed to connect while setting up: surface it and hang up properly.
internal fun failConnectingCall() {
    // Only with an active call, so a failure after hang-up shows no notice.
    if (CallManager.active.value != null) {
        ChatManager.notices.tryEmit(L("Call connection failed"))
        CallManager.endActive()
    }
}
