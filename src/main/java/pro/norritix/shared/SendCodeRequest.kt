package pro.norritix.shared

/** Look a friend code up on `system` (null = default) and send that Norritix a friend request. */
internal suspend fun sendCodeRequest(system: NorritixSystem?, code: String) {
    val myId = system?.norritixId ?: Identity.norritixId()
    SouverainsApi.findByCode(myId, code.trim(), system)
        .onSuccess { FriendManager.sendRequest(it.uuid, it.name) }
        .onFailure { e ->
            Log.w("NorritixFriend", "friend code lookup failed: ${e.message}")
            ChatManager.notices.tryEmit(L("No Norritix found with this code"))
        }
}
