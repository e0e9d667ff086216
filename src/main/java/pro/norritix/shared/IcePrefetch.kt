package pro.norritix.shared

/** Pré-charge les serveurs ICE (STUN/TURN) utilisés pour les appels. */
internal suspend fun prefetchGroupCallIce() {
    // Replaces any earlier value with whatever this call returns.
    GroupCallManager.iceServers = SouverainsApi.turnCredentials(GroupCallManager.myId(), GroupCallManager.ownerSystem())
}
