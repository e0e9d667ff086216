package pro.norritix.shared

import org.json.JSONObject

/**
 * Central application host: configures the shared singletons once, then owns
 * the [SignalingClient] signal callback and routes each incoming signal to
 * the relevant manager.
 *
 * [start] does nothing until a profile exists; [stop] tears everything down.
 */
object Engine {
    @Volatile
    private var started = false

    fun start() {
        // Without a profile, started stays false, so a later call made after the profile exists
        // still runs the full setup.
        if (started || !Identity.hasProfile()) return
        started = true
        val base = Identity.serverBase()
        // An empty server base leaves SouverainsApi's current base untouched.
        if (base.isNotEmpty()) SouverainsApi.setBase(base)
        NorritixSystems.start()
        AppSettings.start()
        // Keep the uuid/pubkey pinned by the backend linked in the local
        // e2ee key store.
        SouverainsApi.setOnNorritixKeyPinned { uuid, pubkeyB64 ->
            E2ee.storeNorritixKey(pubkeyB64, uuid)
        }
        E2ee.configure()
        E2ee.registerKeyIfNeeded()
        ChatManager.configure()
        FriendManager.start()
        GroupManager.start()
        // The router is installed before connect, so frames arriving right after the socket opens
        // are routed.
        SignalingClient.setOnSignal { route(it) }
        SignalingClient.connect()
        AppSettings.refresh()
        NorritixSystems.refreshSystemState()
        // Register the e2ee key on each other active registered system.
        NorritixSystems.activeRegisteredOthers().forEach { E2ee.registerKeyOn(it) }
    }

    /**
     * Routes one incoming signal to its manager. When the frame belongs to
     * another system, the sender's system is first recorded in
     * [ChatManager] (unless the sender is our own id there).
     */
    internal fun route(json: JSONObject) {
        val type = json.optString("type")
        // The peer's system is noted for every frame type, before dispatch. Frames from our own id
        // on that system are skipped.
        ChatManager.frameSystemId(json)?.let { foreignId ->
            val sender = json.optString("sender")
            if (sender.isNotEmpty() && sender != NorritixSystems.myIdFor(foreignId)) {
                ChatManager.notePeerSystem(sender, foreignId)
            }
        }
        // GROUP_* events are matched by exact name, so GROUP_CALL_* falls through to the prefix
        // checks. Anything unmatched, including an empty type, goes to ChatManager.
        when (type) {
            "FRIEND_REQUEST", "FRIEND_ACCEPT", "UNFRIEND", "NOFRIEND" ->
                FriendManager.handle(json)
            "DEVICE_SYNC" -> DeviceSync.handle(json)
            "FRIEND_OFFER_PASS" -> json.optString("sender").takeIf { it.isNotEmpty() }
                ?.let { ChatManager.onFriendOfferPass(it) }
            // Heat-Map relay pushes.
            "LOCATIONS_CHANGED", "OCCUPANCY" ->
                SignalingClient.heatMapPush.tryEmit(json)
            // Group and meeting events.
            "GROUP_UPDATED", "GROUP_INVITE", "GROUP_JOIN", "GROUP_REJECT",
            "GROUP_REMOVED", "GROUP_DELETED",
            "MEETING_UPDATED", "MEETING_CANCELLED" ->
                GroupManager.handle(json)
            "PRESENCE_CHANGED" ->
                PresencePush.onFrame(json)
            // Ignored here.
            "PEER_NEARBY" -> {}
            else -> when {
                // Multi-participant call signals.
                type.startsWith("GROUP_CALL_") -> GroupCallManager.handle(json)
                // Any other CALL_* signal.
                type.startsWith("CALL_") -> CallManager.handle(json)
                else -> ChatManager.handle(json)
            }
        }
    }

    /** Tear down: close the socket, clear the E2EE state. */
    fun stop() {
        SignalingClient.disconnect()
        E2ee.clear()
        // started is reset last, so a later start reconfigures everything and reconnects.
        started = false
    }
}
