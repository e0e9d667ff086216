/*
 * Keeps the friends list, incoming friend requests and friends' online status in state flows that
 * the rest of the app observes. Local actions such as accept, unfriend and send update those flows
 * at once, record the id through notePending and send a signaling message. Later, fetchAndApply
 * pulls the server list and reconcile merges it with the recorded changes, so a fetch that is not
 * yet current does not undo them. start launches a loop that polls presence for all friends across
 * systems and publishes the visible online ids. Incoming chat requests live in a map that is
 * written to preferences on every change and reloaded by configure or start.
 */
package pro.norritix.shared

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import pro.norritix.shared.SouverainsApi.Presence
import pro.norritix.shared.SouverainsApi.NorritixProfile

object FriendManager {
    private const val TAG = "NorritixFriend"
    /**
     * With a SupervisorJob, one failing launched coroutine does not cancel the scope or its
     * siblings. Everything launched here runs on the main dispatcher, so these coroutines use the
     * plain HashMaps below from a single thread.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    val friends = MutableStateFlow<List<NorritixProfile>>(emptyList())
    /**
     * friendIds can hold ids that friends lacks. An optimistic addition with no fetched profile
     * yet appears here but is filtered out of friends.
     */
    val friendIds = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Maps each requester id to a display name. saveIncomingRequests and loadIncomingRequests keep
     * it across restarts.
     */
    val incomingChatRequests = MutableStateFlow<Map<String, String>>(emptyMap())
    /**
     * Holds the request shown in the dialog as an id-to-name pair, or null when no dialog is up.
     * accept and reject read it and clear it.
     */
    val incomingRequest = MutableStateFlow<Pair<String, String>?>(null)
    // Incoming chat requests are persisted here under "pending".
    private val requestPrefs by lazy { Prefs("friendRequests") }
    /**
     * Ids that sendRequest has sent a request to. A second request to the same id is refused while
     * it is listed here.
     */
    val pendingOutgoing = MutableStateFlow<Set<String>>(emptySet())
    internal val pendingTtlMs = 300_000L
    /**
     * Send time of each outgoing request, recorded by sendRequest.
     */
    internal val pendingSince = HashMap<String, Long>()
    // Ids changed locally (added / removed) with the time of the change; they
    // override the fetched list until the server agrees or PENDING_CHANGE_MS passes.
    private val pendingAdd = HashMap<String, Long>()
    private val pendingRemove = HashMap<String, Long>()
    /**
     * For example, an unfriend made 31 s ago no longer hides an id the server still lists.
     */
    private const val PENDING_CHANGE_MS = 30_000L
    private const val PENDING_RECHECK_MS = 3_000L
    /**
     * The single loop that refetches while pending changes remain. reconcile starts it only when
     * no active one exists.
     */
    private var recheckJob: Job? = null
    val onlineIds = MutableStateFlow<Set<String>>(emptySet())

    private var presenceJob: Job? = null
    /**
     * lastPresencePollAt is stamped on every poll attempt. lastPresence and lastPresenceIds keep
     * the latest applied result and the ids it was requested for.
     */
    private var lastPresencePollAt: Long = 0
    private var lastPresence: Presence? = null
    private var lastPresenceIds: Set<String> = emptySet()
    /**
     * Queries each system separately and adds the answers into one Presence. It returns null when
     * there are no ids or every query failed.
     */
    suspend fun presenceAcrossSystems(myId: String, ids: List<String>): Presence? {
        val buckets = ids.groupBy { ChatManager.knownSystem(it)?.id } // null = default
        var sum: Presence? = null
        for ((sysId, subset) in buckets) {
            // A default system maps to null, so its bucket queries with the caller's own id and
            // the default endpoint.
            val sys = NorritixSystems.byId(sysId)?.takeIf { !it.isDefault }
            val me = sys?.norritixId ?: myId
            // A failed bucket is skipped, not treated as zero, so the other systems still
            // contribute.
            val part = SouverainsApi.souverainsOnline(me, subset, sys).getOrNull() ?: continue
            // Counts add up per field. For example, 2 online on the default system plus 3 on
            // another gives online = 5.
            sum = if (sum == null) part else Presence(
                online = sum.online + part.online,
                inactive = sum.inactive + part.inactive,
                blocked = sum.blocked + part.blocked,
                closed = sum.closed + part.closed,
                connected = when {
                    // The result is null only when both sides are unknown. Otherwise an unknown
                    // side counts as an empty set in the union.
                    sum.connected == null && part.connected == null -> null
                    else -> (sum.connected ?: emptySet()) + (part.connected ?: emptySet())
                },
                hiddenLive = sum.hiddenLive + part.hiddenLive,
            )
        }
        return sum
    }

    /**
     * Turns true after the first successful fetchAndApply and is never reset here.
     */
    val loadedOnce = MutableStateFlow(false)
    internal var firstLoadRetry: Job? = null

    /**
     * Only restores persisted requests; no network call is made.
     */
    fun configure() { loadIncomingRequests() }

    fun start() {
        loadIncomingRequests()
        refresh()
        // The guard keeps repeated start calls from launching a second presence loop, although
        // each call still reloads and refreshes.
        if (presenceJob == null) {
            presenceJob = scope.launch {
                while (true) {
                    // The delay comes first, so the first presence poll happens one full interval
                    // after start.
                    delay(AppConfig.PRESENCE_REFRESH_INTERVAL_MS)
                    pollPresence()
                }
            }
        }
    }

    /** Start a pending window for an optimistic mutation (see reconcile). */
    internal fun notePending(norritixId: String, add: Boolean) {
        val now = System.currentTimeMillis()
        // An id sits in at most one of the two maps, so the latest local action wins.
        if (add) { pendingAdd[norritixId] = now; pendingRemove.remove(norritixId) }
        else { pendingRemove[norritixId] = now; pendingAdd.remove(norritixId) }
    }

    // Drops pending entries the server now agrees with (or that are older than
    // PENDING_CHANGE_MS), keeps rechecking while any remain, and returns the
    // fetched ids with the remaining local additions and removals applied.
    private fun reconcile(fetched: Set<String>): Set<String> {
        val now = System.currentTimeMillis()
        // For example, with fetched = {a, b}, an add for a is dropped because the server agrees,
        // while an add for c made 5 s ago stays.
        pendingAdd.entries.removeAll { (id, t) -> id in fetched || now - t > PENDING_CHANGE_MS }
        // A removal of b stays while the server still lists b and the change is younger than 30 s.
        // It is dropped once b is absent or the window has passed.
        pendingRemove.entries.removeAll { (id, t) -> id !in fetched || now - t > PENDING_CHANGE_MS }
        if ((pendingAdd.isNotEmpty() || pendingRemove.isNotEmpty()) &&
            recheckJob?.isActive != true
        ) {
            recheckJob = scope.launch {
                while (pendingAdd.isNotEmpty() || pendingRemove.isNotEmpty()) {
                    delay(PENDING_RECHECK_MS)
                    val myId = Identity.norritixId()
                    // Each refetch runs reconcile again, which prunes the maps. The loop ends once
                    // both maps are empty; while no own id exists, the fetch is skipped.
                    if (myId.isNotEmpty()) fetchAndApply(myId)
                }
            }
        }
        // Continuing the example: ({a, b} + {c}) − {b} = {a, c}.
        return (fetched + pendingAdd.keys) - pendingRemove.keys
    }

    /** Pull one friends-list snapshot, merge in friends from other systems and
     * apply it through reconcile; false when the own-system fetch failed. */
    internal suspend fun fetchAndApply(myId: String): Boolean {
        // When the default system is inactive, own is empty and the function still succeeds using
        // other systems only.
        val own = if (NorritixSystems.defaultActive()) {
            SouverainsApi.getFriends(myId).getOrNull() ?: return false
        } else emptyList()
        val others = SystemApi.friendsFromOtherSystems()
        val seen = own.mapTo(HashSet()) { it.uuid }
        // If the same uuid comes from both sources, the own-system profile is kept.
        val merged = own + others.filter { it.uuid !in seen }
        val reconciled = reconcile(merged.mapTo(HashSet()) { it.uuid })
        friends.value = merged.filter { it.uuid in reconciled }
        friendIds.value = reconciled
        loadedOnce.value = true
        // Pending chat requests from Souverains who are friends now get resolved.
        incomingChatRequests.value.forEach { (norritixId, name) ->
            if (friendIds.value.contains(norritixId)) {
                // The loop walks the map captured before it started. removeIncomingRequest assigns
                // a new map and does not change the one being iterated.
                removeIncomingRequest(norritixId)
                ChatManager.resolveFriendRequestCard(
                    norritixId,
                    W(L("You're friends now with {0}", name.ifEmpty { L("this Norritix") })),
                )
            }
        }
        return true
    }

    fun setFriendName(friendId: String, name: String) {
        scope.launch { updateFriendName(friendId, name) }
    }

    private fun loadIncomingRequests() {
        val raw = requestPrefs.getString("pending")
        // With nothing stored, the current in-memory map is left as it is.
        if (raw.isEmpty()) return
        try {
            val o = JSONObject(raw)
            // Each value is read with optString. Malformed JSON is ignored and leaves the current
            // map unchanged.
            incomingChatRequests.value = o.keys().asSequence()
                .associateWith { o.optString(it) }
        } catch (_: Throwable) {}
    }

    private fun saveIncomingRequests() {
        val o = JSONObject()
        for ((id, name) in incomingChatRequests.value) o.put(id, name)
        // The whole map is rewritten under one key on every change.
        requestPrefs.put("pending", o.toString())
    }

    private fun removeIncomingRequest(norritixId: String) {
        // An id that is not pending causes no state change and no write.
        if (!incomingChatRequests.value.containsKey(norritixId)) return
        incomingChatRequests.value = incomingChatRequests.value - norritixId
        saveIncomingRequests()
    }

    fun refresh() {
        scope.launch { refreshFriends() }
    }

    /** Polls presence for the current friends; skipped while there are no
     *  friends or no own id. */
    private suspend fun pollPresence() {
        // Polls a snapshot of the current friend ids, so friends added during the request are
        // picked up next cycle.
        val ids = friendIds.value.toList()
        if (ids.isEmpty()) return
        val myId = Identity.norritixId()
        if (myId.isEmpty()) return
        // The timestamp is set before the request, so it records failed attempts as well.
        lastPresencePollAt = System.currentTimeMillis()
        // A null result, meaning every system failed, leaves onlineIds unchanged.
        presenceAcrossSystems(myId, ids)?.let { p ->
            lastPresenceIds = ids.toSet()
            applyPresence(p)
        }
    }

    /** Online = connected (or online when connected is unknown) minus hidden-live ids. */
    private fun applyPresence(p: Presence) {
        lastPresence = p
        // For example, with online {a, b, c}, connected null and hiddenLive {b}, the online set
        // becomes {a, c}.
        val connected = p.connected ?: p.online
        val active = connected - p.hiddenLive
        if (active != onlineIds.value) onlineIds.value = active
    }

    fun sendRequest(norritixId: String, name: String = "") {
        // Ignores ids that are already friends or already have a request out, so no duplicate
        // message is sent.
        if (norritixId in friendIds.value || norritixId in pendingOutgoing.value) return
        val sent = SignalingClient.send("FRIEND_REQUEST", norritixId,
            JSONObject().put("text", Identity.name()))
        // Local state changes only when the send reports success; otherwise only a retry notice is
        // emitted.
        if (sent) {
            pendingOutgoing.value = pendingOutgoing.value + norritixId
            pendingSince[norritixId] = System.currentTimeMillis()
            scope.launch { watchPendingRequest(norritixId) }
            val who = name.trim().ifEmpty { L("this Norritix") }
            ChatManager.notices.tryEmit(W(L("Your request to be friends with {0} has been sent", who)))
            ChatManager.registerFriendRequestSent(norritixId, who)
        } else {
            ChatManager.notices.tryEmit(L("Could not send the request — please try again"))
        }
    }

    /** Sends a friend request by friend code; a default system is passed on as null. */
    fun sendRequestByCode(code: String, system: NorritixSystem? = null) {
        val sys = system?.takeIf { !it.isDefault }
        scope.launch { sendCodeRequest(sys, code) }
    }

    fun unfriend(norritixId: String) {
        val myId = Identity.norritixId()
        // Optimistic drop from the displayed list
        friends.value = friends.value.filterNot { it.uuid == norritixId }
        friendIds.value = friendIds.value - norritixId
        // If the next fetch still lists this id, reconcile keeps it hidden for up to
        // PENDING_CHANGE_MS.
        notePending(norritixId, add = false)
        SignalingClient.send("UNFRIEND", norritixId, JSONObject().put("text", Identity.name()))
        // myId was read at the start of the method and is passed on to the launched persistence
        // call.
        persistCancel(myId, norritixId)
    }

    internal fun receiveChatRequest(norritixId: String, name: String) {
        // A repeated request from the same id replaces the stored name and adds another card.
        incomingChatRequests.value = incomingChatRequests.value + (norritixId to name)
        saveIncomingRequests()
        ChatManager.addFriendRequestCard(norritixId, name)
    }

    fun acceptChatRequest(norritixId: String, requesterName: String = "") {
        // An empty id is ignored before any state or message is touched.
        if (norritixId.isEmpty()) return
        val name = requesterName.ifEmpty { incomingChatRequests.value[norritixId] ?: L("Norritix") }
        removeIncomingRequest(norritixId)
        // The id is added right away and marked pending, so the refresh at the end keeps it even
        // if the server list lags.
        friendIds.value = friendIds.value + norritixId
        notePending(norritixId, add = true)
        persistAdd(Identity.norritixId(), norritixId)
        SignalingClient.send("FRIEND_ACCEPT", norritixId, JSONObject().put("text", Identity.name()))
        ChatManager.resolveFriendRequestCard(norritixId, W(L("You're friends now with {0}", name)))
        refresh()
    }

    fun declineChatRequest(norritixId: String, requesterName: String = "") {
        if (norritixId.isEmpty()) return
        val name = requesterName.ifEmpty { incomingChatRequests.value[norritixId] ?: L("Norritix") }
        removeIncomingRequest(norritixId)
        SignalingClient.send("NOFRIEND", norritixId, JSONObject().put("text", Identity.name()))
        ChatManager.resolveFriendRequestCard(norritixId, W(L("You declined {0}'s Friend request", name)))
        // After a decline, the requester's chat is closed if it is the active one.
        ChatManager.closeChatIfActive(norritixId)
    }

    fun blockChatRequest(norritixId: String, requesterName: String = "", permanent: Boolean = false) {
        if (norritixId.isEmpty()) return
        val name = requesterName.ifEmpty { incomingChatRequests.value[norritixId] ?: L("this Norritix") }
        removeIncomingRequest(norritixId)
        ChatManager.resolveFriendRequestCard(norritixId, L("You blocked {0}", name))
        ChatManager.closeChatIfActive(norritixId)
        // permanent is passed through unchanged to the block.
        ChatManager.blockNorritix(norritixId, name, permanent)
    }

    fun presentIncomingRequestDialog(norritixId: String) {
        // Without a stored request for this id, no dialog is shown.
        val name = incomingChatRequests.value[norritixId] ?: return
        if (incomingRequest.value?.first == norritixId) return // already showing
        incomingRequest.value = norritixId to name
    }

    /** Resolve this Norritix's pending Request card to a plain note; no-op
     *  when no request from them is pending. */
    private fun resolvePendingCard(norritixId: String, systemText: String) {
        if (!incomingChatRequests.value.containsKey(norritixId)) return
        removeIncomingRequest(norritixId)
        ChatManager.resolveFriendRequestCard(norritixId, systemText)
    }

    fun accept() {
        val (norritixId, name) = incomingRequest.value ?: return
        // The dialog state is cleared before any other step, so the same request cannot be
        // accepted twice.
        incomingRequest.value = null
        // Optimistic add so the list reflects the friend before the next refresh
        friendIds.value = friendIds.value + norritixId
        notePending(norritixId, add = true)
        persistAdd(Identity.norritixId(), norritixId)
        // Reply with our name on the sender's system, falling back to the own name.
        val sys = ChatManager.knownSystem(norritixId)
        val myOnWire = sys?.let { NorritixSystems.myNameOn(it) }?.takeIf { it.isNotEmpty() } ?: Identity.name()
        SignalingClient.send("FRIEND_ACCEPT", norritixId, JSONObject().put("text", myOnWire))
        val who = name.ifEmpty { L("this Norritix") }
        ChatManager.notices.tryEmit(W(L("You're friends now with {0}", who)))
        // A pending card is resolved in place; otherwise a new system line is added, so the chat
        // gets exactly one note.
        if (norritixId in incomingChatRequests.value) {
            resolvePendingCard(norritixId, W(L("You're friends now with {0}", who)))
        } else {
            ChatManager.addFriendSystemLine(norritixId, W(L("You're friends now with {0}", who)))
        }
        refresh()
    }

    fun reject(blocked: Boolean = false) {
        val (norritixId, name) = incomingRequest.value ?: return
        incomingRequest.value = null
        SignalingClient.send("NOFRIEND", norritixId, JSONObject().put("text", Identity.name()))
        val who = name.ifEmpty { L("this Norritix") }
        // Blocking takes precedence over the declined wording.
        if (blocked) {
            // Resolves the pending card only; nothing is shown when none is pending.
            resolvePendingCard(norritixId, L("You blocked {0}", who))
        } else if (norritixId in incomingChatRequests.value) {
            // A pending Request card is resolved in place.
            resolvePendingCard(norritixId, W(L("You declined {0}'s Friend request", who)))
        } else {
            // No pending card exists, so a plain system note is added.
            ChatManager.addFriendSystemLine(norritixId, W(L("You declined {0}'s friend request", who)))
        }
    }

    /** Server accepted OUR invitation: the invited Norritix is a friend now —
     *  same bookkeeping a local accept does. */
    fun acceptInvitedFriendship(norritixId: String, name: String) {
        // An id that is already a friend skips the whole flow, so no second accept message or
        // notice is produced.
        if (norritixId in friendIds.value) return
        friendIds.value = friendIds.value + norritixId
        notePending(norritixId, add = true)
        persistAdd(Identity.norritixId(), norritixId)
        val sys = ChatManager.knownSystem(norritixId)
        val myOnWire = sys?.let { NorritixSystems.myNameOn(it) }?.takeIf { it.isNotEmpty() } ?: Identity.name()
        SignalingClient.send("FRIEND_ACCEPT", norritixId, JSONObject().put("text", myOnWire))
        val line = W(L("You're friends now with {0}", name.ifEmpty { L("this Norritix") }))
        ChatManager.notices.tryEmit(line)
        ChatManager.addFriendSystemLine(norritixId, line)
        refresh()
    }

    /**
     * Handle incoming signaling messages (FRIEND_REQUEST / FRIEND_ACCEPT / NOFRIEND / UNFRIEND).
     */
    fun handle(json: JSONObject) {
        // Missing fields read as empty strings, and messages without a sender are dropped.
        val type = json.optString("type")
        val sender = json.optString("sender")
        val text = json.optString("text")
        if (sender.isEmpty()) return
        scope.launch { handleFriendEvent(type, sender, text) }
    }

    internal fun persistAdd(myId: String, norritixId: String, attempt: Int = 0) {
        // The argument order switches here: the friend id comes first and the own id second.
        scope.launch { persistAddFriend(norritixId, myId, attempt) }
    }

    internal fun persistCancel(myId: String, norritixId: String, attempt: Int = 0) {
        scope.launch { persistCancelFriend(norritixId, myId, attempt) }
    }

}
