package pro.norritix.shared

// Précharge la pile TURN pour qu'un appel suivant n'ait pas à l'attendre.
suspend fun prefetchIce() {
    val myId = CallManager.turnMyId()
    val system = CallManager.turnSystem()
    // This overwrites the cached servers; a failed request leaves them empty.
    CallManager.iceServers = SouverainsApi.turnCredentials(myId, system)
}
