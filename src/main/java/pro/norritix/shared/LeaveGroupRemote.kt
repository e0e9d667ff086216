package pro.norritix.shared

/**
 * Leaves under the id that NorritixSystems.myIdFor returns for systemId, not under the default
 * identity.
 */
internal suspend fun leaveGroupRemote(systemId: String?, groupId: Int, system: NorritixSystem?) { SouverainsApi.leaveGroup(NorritixSystems.myIdFor(systemId), groupId, system) }
