package pro.norritix.shared

/** Backend look-ups across every active system, through [SouverainsApi] on each. */
object SystemApi {

    /**
     * [uuid]'s profile from whichever system knows it: the system it is routed on first, then
     * the default one, then the other active systems. Null when none does.
     */
    suspend fun resolveNorritix(uuid: String, callerId: String): SouverainsApi.NorritixProfile? {
        val known = ChatManager.knownSystem(uuid)?.takeIf { !it.isDefault }
        val order = (listOfNotNull(known) + listOf(null) + NorritixSystems.activeRegisteredOthers()).distinct()
        for (sys in order) {
            if (sys == null && !NorritixSystems.defaultActive()) continue
            val me = sys?.norritixId ?: callerId
            SouverainsApi.getNorritix(uuid, me, sys).getOrNull()?.let { return it }
        }
        return null
    }

    /** My friends on each other active system, tagged with that system. */
    suspend fun friendsFromOtherSystems(): List<SouverainsApi.NorritixProfile> =
        NorritixSystems.activeRegisteredOthers().flatMap { sys ->
            SouverainsApi.getFriends(sys.norritixId, sys).getOrNull().orEmpty().map { it.copy(systemId = sys.id) }
        }
}
