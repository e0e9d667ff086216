package pro.norritix.shared

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Loads the groups of the default system, then those of the other active systems.
internal suspend fun loadGroups() {
    val myId = Identity.norritixId()
    // Without an identity, nothing is loaded and the current groups are left as they are.
    if (myId.isEmpty()) return
    // Retry with backoff (up to 5 attempts).
    var wait = 0L
    // The waits before attempts are 0, 1s, 2s, 4s and 8s.
    repeat(5) {
        if (wait > 0) delay(wait)
        val others = NorritixSystems.activeRegisteredOthers()
        // Default system inactive -> no default query.
        val res = if (NorritixSystems.defaultActive()) SouverainsApi.getGroups(myId)
        else Result.success(emptyList<SouverainsApi.GroupProfile>())
        if (res.isSuccess) {
            val groups = res.getOrThrow()
            // Groups of other systems are kept only if their system is still active.
            val otherSystemGroups = GroupManager.groups.value.filter { g -> g.systemId != null && others.any { it.id == g.systemId } }
            GroupManager.groups.value = groups + otherSystemGroups
            Log.i("NorritixGroup", "groups loaded: ${groups.size} (+${otherSystemGroups.size} of other systems)")
            var pending = others.size
            if (pending == 0) ChatManager.pruneStaleUnreadOnce() else
            others.forEach { sys ->
                // Fetch each other system's groups, tagged with that system;
                // prune stale unread once every fetch has finished.
                GroupManager.scope.launch {
                    // If a fetch fails, that system's earlier groups stay in the list.
                    SouverainsApi.getGroups(sys.norritixId, sys).onSuccess { gs ->
                        GroupManager.groups.value = GroupManager.groups.value.filter { it.systemId != sys.id } +
                            gs.map { it.copy(systemId = sys.id, systemName = sys.name) }
                    }
                    if (--pending == 0) ChatManager.pruneStaleUnreadOnce()
                }
            }
            return
        }
        Log.w("NorritixGroup", "groups load failed: ${res.exceptionOrNull()?.message}")
        wait = if (wait == 0L) 1_000L else wait * 2
    }
}
