package pro.norritix.shared

// Present an incoming call that arrived through a push.
internal suspend fun presentIncomingFromPush(norritixId: String, name: String, video: Boolean) {
    // The last argument is null for push-delivered calls.
    CallManager.presentIncoming(norritixId, name, video, null)
}
