package pro.norritix.shared

internal suspend fun updateAbout(groupId: Int, trimmed: String) {
    val result = SouverainsApi.updateGroupAboutUs(Identity.norritixId(), groupId, trimmed)
    if (result.isSuccess) {
        // Broadcast the change to the group's members. aboutUs isn't in the
        // payload, so the notice carries the type only.
        val name = GroupManager.groups.value.firstOrNull { it.id == groupId }?.name ?: ""
        // If the group isn't in the cached list, the notice goes out with an empty name.
        GroupManager.broadcastUpdate(groupId, null, name, "about")
    }
    // Surface a failed save to the user.
    if (result.isFailure) {
        ChatManager.notices.tryEmit(L("Couldn't save the group description"))
    }
}
