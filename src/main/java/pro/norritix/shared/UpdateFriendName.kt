package pro.norritix.shared

/** Save my own name for a friend on the server (under the friend's system when known),
 *  then show it in the list and let my other devices re-pull theirs. */
internal suspend fun updateFriendName(friendId: String, name: String) {
    val sys = ChatManager.knownSystem(friendId)
    val owner = sys?.norritixId ?: Identity.norritixId()
    val trimmed = name.trim()
    SouverainsApi.setFriendName(owner, friendId, trimmed, sys)
        .onSuccess {
            // An empty name drops my alias: the account's own name shows again.
            FriendManager.friends.value = FriendManager.friends.value.map {
                if (it.uuid == friendId) it.copy(name = trimmed.ifEmpty { it.accountName.ifEmpty { it.name } }) else it
            }
            DeviceSync.send("friends")
        }
        .onFailure { e ->
            Log.w("NorritixFriend", "rename failed: ${e.message}")
            ChatManager.notices.tryEmit(L("Could not save the name — please try again"))
        }
}
