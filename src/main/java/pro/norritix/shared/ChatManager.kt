/*
 * Holds all chat state in one object: frames enter through handle and hop to the main-thread
 * scope, while the UI reads the activeChat, messages, incoming and notices flows. Every transcript
 * change goes through add, update or remove, which end in persist, so ChatStore and the open
 * conversation's messages flow stay in step. configure clears the in-memory cache and fills the
 * routing table and block set from prefs; until it runs, knownSystem and the block checks see
 * nothing saved. A 1:1 chat opens through startChat (WAITING with a timeout) or through onRequest,
 * acceptIncoming and openAcceptedChat, and ends through closeChat or endChat. Group chats use the
 * same activeChat slot under a group key.
 */
package pro.norritix.shared

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * 1:1 chat, group chat, chat cards (friend request / friend offer / group invite), unread counters,
 * pinned polls and the peer → system routing table.
 *
 * Each conversation's transcript lives under its key (a peer's uuid, or [groupKey]) in [store],
 * loaded from and saved to [ChatStore]. A card is a system line of the peer's transcript whose
 * answer data (kind, names, group id, meeting slot, series) is kept in the "chatCards" prefs under
 * "<key>|<msgId>"; resolving a card drops that data and leaves a plain line. The frame handlers are
 * in ChatManagerHandle.kt, the 45 s request timeout in ChatManagerStartChat.kt and the video
 * forward in ChatManagerShareVideo.kt.
 */
object ChatManager {
    private const val TAG = "NorritixChat"

    /** Main keeps every transcript change on one thread. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Wait for CHAT_ACCEPT_ACK after our CHAT_ACCEPT before giving the request up. */
    private const val ACCEPT_ACK_MS = 15_000L

    /** One-line user notices (toasts), already localised. */
    val notices = MutableSharedFlow<String>(extraBufferCapacity = 64)

    /** The open conversation: a peer id or a group key. */
    val activeChat = MutableStateFlow<ActiveChat?>(null)

    /** Messages of the open conversation. */
    val messages = MutableStateFlow<List<ChatMessage>>(emptyList())

    /** A 1:1 chat request ringing here. */
    val incoming = MutableStateFlow<IncomingChat?>(null)

    /** The request we accepted, waiting for CHAT_ACCEPT_ACK, and its watchdog. */
    var pendingAccept: IncomingChat? = null
    /**
     * acceptIncoming cancels the previous job before arming a new one, so at most one accept
     * watchdog is live.
     */
    var pendingAcceptJob: Job? = null

    /** Peer → ms when we withdrew / let expire our chat request to them. */
    val recentCancels = HashMap<String, Long>()

    /** In-memory transcripts by conversation key. */
    val store = HashMap<String, MutableList<ChatMessage>>()

    /**
     * True while the open chat is one we requested and the peer accepted: the accept hid our
     * nearby visibility (CHAT_ACCEPT branch), so closing it restores it and offers friendship.
     */
    val chatVisibilitySuppressed: Boolean
        get() = activeChat.value?.let { it.norritixId == requestedPeer && it.status == ChatStatus.ACTIVE } == true

    /**
     * Set by startChat and cleared by openAcceptedChat and endChat; chatVisibilitySuppressed
     * compares it with the open chat, so only a chat we started counts.
     */
    private var requestedPeer: String? = null
    /**
     * The timeout of the latest startChat; a new request replaces it and endChat cancels it.
     */
    private var startJob: Job? = null
    /**
     * Captured when a chat opens; closeChatOpenedFromCall closes only chats opened while a 1:1 or
     * group call was running.
     */
    private var openedFromCall = false
    /**
     * Guard for pruneStaleUnreadOnce, reset only by a new process.
     */
    private var unreadPruned = false

    /**
     * Each prefs file opens on first use. cardPrefs is keyed "<key>|<msgId>", unread and pin prefs
     * by conversation key, and system and block prefs by peer id.
     */
    private val unreadPrefs by lazy { Prefs("chatUnread") }
    private val pinPrefs by lazy { Prefs("chatPinnedPolls") }
    private val systemPrefs by lazy { Prefs("chatPeerSystems") }
    private val blockPrefs by lazy { Prefs("chatBlocked") }
    private val cardPrefs by lazy { Prefs("chatCards") }

    /** Peer → id of the system it is reached on (Engine.route notes it from the socket thread). */
    private val peerSystems = ConcurrentHashMap<String, String>()

    /** Blocked peers: permanent ones persisted, the others for this run. */
    private val blocked = ConcurrentHashMap.newKeySet<String>()

    /** Loads the routing table and the blocked peers; transcripts load per key on first use. */
    fun configure() {
        // Cached transcripts are dropped so the next transcript call reloads each key from
        // ChatStore.
        store.clear()
        // Peers saved with an empty system id are skipped, so they stay routed on the default
        // system.
        for (k in systemPrefs.keys()) systemPrefs.getString(k).takeIf { it.isNotEmpty() }?.let { peerSystems[k] = it }
        // Only the keys are read; the name saved as the value by blockNorritix is not needed here.
        for (k in blockPrefs.keys()) blocked.add(k)
    }

    /** Every frame no other manager takes; the body is [handleChatEvent]. */
    fun handle(json: JSONObject) {
        // Frames without a sender are dropped on the calling thread, before any hop to Main.
        val sender = json.optString("sender")
        if (sender.isEmpty()) return
        // An empty type becomes null; the system id is read here and the handler runs later on the
        // main thread.
        val type = json.optString("type").ifEmpty { null }
        val sys = frameSystemId(json)
        scope.launch { handleChatEvent(type, sender, json, sys) }
    }

    // ── Systems ──────────────────────────────────────────────────────────────

    /** Id of the non-default system a frame came from (SignalingClient's "viaSystem"); null = default. */
    fun frameSystemId(json: JSONObject): String? = json.optString("viaSystem").ifEmpty { null }

    fun notePeerSystem(norritixId: String, systemId: String) {
        // Empty ids are ignored, and an unchanged route skips the prefs write that would otherwise
        // happen on every frame.
        if (norritixId.isEmpty() || systemId.isEmpty() || peerSystems[norritixId] == systemId) return
        peerSystems[norritixId] = systemId
        systemPrefs.put(norritixId, systemId)
    }

    /** The system recorded for that peer; null = default. */
    fun knownSystem(norritixId: String): NorritixSystem? = NorritixSystems.byId(peerSystems[norritixId])

    /** System id the peer is routed on; null = unknown. */
    fun routedSystemId(norritixId: String): String? = peerSystems[norritixId]

    // ── Group keys: "group-<id>" on the default system, "group-<id>@<systemId>" elsewhere ──

    fun groupKey(groupId: Int, systemId: String? = null): String {
        // An empty or default system id gives the plain form, while an id NorritixSystems does not
        // know keeps its suffix. groupKey(7) gives "group-7", and groupKey(7, "eu") for a
        // non-default "eu" gives "group-7@eu".
        val sys = systemId?.takeIf { it.isNotEmpty() && NorritixSystems.byId(it)?.isDefault != true }
        return if (sys == null) "group-$groupId" else "group-$groupId@$sys"
    }

    /**
     * "group-7@eu" gives 7, "group-7" gives 7, and "group-x" or a peer uuid gives null.
     */
    fun groupIdFrom(key: String): Int? =
        if (!key.startsWith("group-")) null else key.removePrefix("group-").substringBefore('@').toIntOrNull()

    /**
     * A key without '@' gives null, as does any non-group key even if it contains '@'.
     */
    fun groupSystemIdFrom(key: String): String? =
        if (groupIdFrom(key) == null) null else key.substringAfter('@', "").ifEmpty { null }

    // ── Transcripts ──────────────────────────────────────────────────────────

    fun transcript(key: String): MutableList<ChatMessage> =
        store.getOrPut(key) { ChatStore.load(key).toMutableList() }

    /** Saves [key]'s transcript and refreshes [messages] when it is the open one. */
    private fun persist(key: String) {
        // The whole list is written each time, so any change (add, edit, removal) is saved the
        // same way.
        val list = transcript(key)
        ChatStore.save(key, list)
        // A copy is published so later in-place edits of the transcript never change a list the UI
        // already holds.
        if (activeChat.value?.norritixId == key) messages.value = list.toList()
    }

    private fun add(key: String, msg: ChatMessage) {
        transcript(key).add(msg)
        persist(key)
    }

    /** Adds an incoming message; false when it is a duplicate or its 1:1 sender is blocked. */
    fun append(key: String, msg: ChatMessage): Boolean {
        // A blocked key is refused before the duplicate check; the id check makes a redelivered
        // frame a no-op.
        if (key in blocked) return false
        if (transcript(key).any { it.id == msg.id }) return false
        add(key, msg)
        return true
    }

    private fun systemLine(text: String) =
        ChatMessage(id = UUID.randomUUID().toString(), text = text, mine = false, timestamp = System.currentTimeMillis(), system = true)

    fun appendSystem(key: String, text: String) = add(key, systemLine(text))

    fun update(key: String, msgId: String, transform: (ChatMessage) -> ChatMessage) {
        val list = transcript(key)
        val i = list.indexOfFirst { it.id == msgId }
        // An unknown id, or a transform that returns an equal message, leaves the transcript and
        // ChatStore untouched.
        if (i < 0) return
        val next = transform(list[i])
        if (next == list[i]) return
        list[i] = next
        persist(key)
    }

    fun remove(key: String, msgId: String) {
        // Card data is dropped even when the line is already gone, so no orphaned prefs entry
        // stays behind.
        cardPrefs.remove("$key|$msgId")
        if (transcript(key).removeAll { it.id == msgId }) persist(key)
    }

    /** My message was handed to the relay: a pending ("sent") chat row in the history. */
    fun markSent(key: String, msgId: String) {
        // Only a message of mine that is present in the transcript creates the history row.
        if (transcript(key).any { it.id == msgId && it.mine }) HistoryStore.recordChat(key, "sent")
    }

    /** CHAT_READ: the peer read my messages, so the pending chat row is delivered. */
    fun markMineRead(norritixId: String) = HistoryStore.markChatDelivered(norritixId)

    /** Signal type to forward a message to [key]; a group key also gets the group fields on [wire]. */
    fun shareWire(key: String, wire: JSONObject): String {
        // A 1:1 key leaves wire unchanged.
        val gid = groupIdFrom(key) ?: return "CHAT_MESSAGE"
        val sysId = groupSystemIdFrom(key)
        // An unknown group still gets an empty groupName, so the field is always present on group
        // wires.
        wire.put("groupId", gid)
            .put("groupName", GroupManager.groups.value.firstOrNull { it.key == key }?.name.orEmpty())
            .put("senderName", myNameOn(sysId))
            .put("senderCode", Identity.norritixCode())
        return "GROUP_MESSAGE"
    }

    /**
     * Falls back to Identity.name for the default system, an unknown id, or an empty per-system
     * name.
     */
    private fun myNameOn(systemId: String?): String =
        NorritixSystems.byId(systemId)?.takeIf { !it.isDefault }?.let { NorritixSystems.myNameOn(it) }
            ?.takeIf { it.isNotEmpty() } ?: Identity.name()

    // ── Unread ───────────────────────────────────────────────────────────────

    fun bumpUnread(key: String) = unreadPrefs.put(key, unreadPrefs.getInt(key, 0) + 1)

    fun clearUnread(key: String) {
        unreadPrefs.remove(key)
        // clearFor is optional, so with no notifier installed only the counter is cleared.
        ChatNotifier.clearFor?.invoke(key)
    }

    /** Once per run, after every system's groups are in: drop counters of gone groups and empty chats. */
    fun pruneStaleUnreadOnce() {
        if (unreadPruned) return
        unreadPruned = true
        val groupKeys = GroupManager.groups.value.map { it.key }.toSet()
        // Iterates a copy because entries are removed while looping. A group counter is stale once
        // its key is missing from the current group list. A 1:1 counter is stale when the
        // transcript is empty, and checking that loads each such transcript into store.
        for (k in unreadPrefs.keys().toList()) {
            val stale = if (groupIdFrom(k) != null) k !in groupKeys else transcript(k).isEmpty()
            if (stale) unreadPrefs.remove(k)
        }
    }

    /** Banner through [ChatNotifier.postBanner] while the app is in the background. */
    fun notifyIfBackgrounded(
        conversationId: String,
        title: String,
        body: String,
        openNorritixId: String? = null,
        openName: String? = null,
        openGroupId: Int? = null,
        openGroupName: String? = null,
    ) {
        // In the foreground nothing is posted; the caller's notice or unread badge is the only
        // signal.
        if (AppFocus.isForeground) return
        val data = buildMap {
            put("conversationId", conversationId)
            openNorritixId?.let { put("openNorritixId", it) }
            openName?.let { put("openName", it) }
            // The banner data is all strings, so the group id is passed in text form.
            openGroupId?.let { put("openGroupId", it.toString()) }
            openGroupName?.let { put("openGroupName", it) }
        }
        ChatNotifier.postBanner?.invoke(conversationId, title, body, data)
    }

    // ── Polls: the pinned polls of a key, as a JSON array in prefs ──────────

    private fun pinned(key: String): MutableList<JSONObject> {
        // A missing or malformed value reads as no pins, and non-object entries are skipped.
        val arr = runCatching { JSONArray(pinPrefs.getString(key)) }.getOrNull() ?: return mutableListOf()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.toMutableList()
    }

    /**
     * An empty list removes the key rather than saving "[]".
     */
    private fun savePinned(key: String, list: List<JSONObject>) =
        if (list.isEmpty()) pinPrefs.remove(key) else pinPrefs.put(key, JSONArray(list).toString())

    fun setPinnedPoll(key: String, ref: PinnedPollRef) {
        val now = System.currentTimeMillis()
        // The same poll id and every pin whose untilMs has passed are dropped, then the new pin is
        // appended last. With now = 1000, pins with untilMs 900 and 1500 leave only the 1500 one
        // before the append.
        val list = pinned(key).filter { it.optInt("id") != ref.id && it.optLong("untilMs") > now }
        savePinned(key, list + JSONObject().put("id", ref.id).put("messageId", ref.messageId)
            .put("question", ref.question).put("untilMs", ref.untilMs).put("refused", ref.refused)
            .put("senderCode", ref.senderCode))
    }

    fun clearPinnedPoll(key: String, pollId: Int) = savePinned(key, pinned(key).filter { it.optInt("id") != pollId })

    fun clearPinnedPolls(key: String) = pinPrefs.remove(key)

    // ── 1:1 chat session ─────────────────────────────────────────────────────

    private fun inCall() = CallManager.active.value != null || GroupCallManager.session.value != null

    private fun open(chat: ActiveChat) {
        // The call state is captured before the switch, so a chat opened during a call is
        // remembered as such even after the call ends.
        openedFromCall = inCall()
        activeChat.value = chat
        messages.value = transcript(chat.norritixId).toList()
        // Only an ACTIVE chat clears its unread count; a WAITING request leaves it.
        if (chat.status == ChatStatus.ACTIVE) clearUnread(chat.norritixId)
    }

    /** Asks [norritixId] for a chat: WAITING until CHAT_ACCEPT, CHAT_REJECT or 45 s. */
    fun startChat(norritixId: String, name: String) {
        // When the send fails, only the notice is emitted; no chat opens and no timeout is armed.
        if (!SignalingClient.send("CHAT_REQUEST", norritixId)) {
            notices.tryEmit(L("Could not send the request — please try again"))
            return
        }
        // A fresh request removes the peer's earlier cancel record.
        recentCancels.remove(norritixId)
        requestedPeer = norritixId
        open(ActiveChat(norritixId, name, ChatStatus.WAITING))
        // An earlier request's timeout is cancelled so it cannot end this new chat.
        startJob?.cancel()
        startJob = scope.launch { startChatTimeout(norritixId, name) }
    }

    /** A CHAT_REQUEST arrived: refused when blocked or busy, accepted at once for the open peer, else rung. */
    fun onRequest(norritixId: String) {
        // A blocked peer is refused with blocked=true and never rings here.
        if (norritixId in blocked) {
            SignalingClient.send("CHAT_REJECT", norritixId, JSONObject().put("blocked", true))
            return
        }
        val cur = activeChat.value
        // The open chat's name is reused and acceptance follows at once, without ringing.
        if (cur != null && cur.groupId == null && cur.norritixId == norritixId) {
            // Both asked at once, or the peer asks again for the open chat.
            incoming.value = IncomingChat(norritixId, cur.name)
            acceptIncoming()
            return
        }
        // The request is refused when another 1:1 chat is open, an accept is still waiting for its
        // ack, or a different peer is ringing. An open group chat does not count, and the same
        // peer ringing again is rung anew.
        if ((cur != null && cur.groupId == null) || pendingAccept != null ||
            incoming.value?.let { it.norritixId != norritixId } == true
        ) {
            SignalingClient.send("CHAT_REJECT", norritixId, JSONObject().put("blocked", false))
            return
        }
        // The name comes from friends first, then known incoming requests; with neither, it stays
        // empty and is looked up below.
        val name = FriendManager.friends.value.firstOrNull { it.uuid == norritixId }?.name
            ?: FriendManager.incomingChatRequests.value[norritixId] ?: ""
        incoming.value = IncomingChat(norritixId, name)
        notifyIfBackgrounded(norritixId, name.ifEmpty { L("Norritix") }, L("New chat request"),
            openNorritixId = norritixId, openName = name)
        // The lookup result is applied only if this peer is still ringing and a non-empty name
        // came back.
        if (name.isEmpty()) scope.launch {
            val sys = knownSystem(norritixId)?.takeIf { !it.isDefault }
            val found = SouverainsApi.getNorritix(norritixId, NorritixSystems.myIdFor(sys?.id), sys).getOrNull()?.name
            incoming.value?.takeIf { it.norritixId == norritixId && !found.isNullOrEmpty() }
                ?.let { incoming.value = it.copy(name = found!!) }
        }
    }

    /** Accepts [incoming]: CHAT_ACCEPT, then the chat opens on CHAT_ACCEPT_ACK. */
    fun acceptIncoming() {
        val inc = incoming.value ?: return
        // The ringing request is cleared before sending, so a second tap finds nothing and
        // returns.
        incoming.value = null
        ChatNotifier.clearIncomingChat?.invoke()
        pendingAcceptJob?.cancel()
        pendingAccept = inc
        SignalingClient.send("CHAT_ACCEPT", inc.norritixId)
        pendingAcceptJob = scope.launch {
            delay(ACCEPT_ACK_MS)
            // Only acts if nothing replaced or cleared pendingAccept within 15 s; the request is
            // then dropped with a notice.
            if (pendingAccept == inc) {
                pendingAccept = null
                pendingAcceptJob = null
                notices.tryEmit(L("{0} is no longer available", inc.name.ifEmpty { L("This Norritix") }))
            }
        }
    }

    /** Refuses [incoming]; [blocked] tells the requester we chose not to be connected. */
    fun rejectIncoming(blocked: Boolean = false) {
        val inc = incoming.value ?: return
        // The request is cleared locally whether or not the reject frame is sent.
        incoming.value = null
        ChatNotifier.clearIncomingChat?.invoke()
        SignalingClient.send("CHAT_REJECT", inc.norritixId, JSONObject().put("blocked", blocked))
    }

    /** CHAT_ACCEPT_ACK for the request we accepted. */
    fun openAcceptedChat(inc: IncomingChat) {
        // Accepted chats are not ours, so clearing requestedPeer keeps chatVisibilitySuppressed
        // false for them.
        requestedPeer = null
        open(ActiveChat(inc.norritixId, inc.name, ChatStatus.ACTIVE))
    }

    /**
     * Local only: no frame is sent, so closeChat is needed to tell a 1:1 peer.
     */
    fun endChat() {
        startJob?.cancel()
        startJob = null
        requestedPeer = null
        openedFromCall = false
        activeChat.value = null
        messages.value = emptyList()
    }

    /** Closes the open chat: CHAT_CLOSE to the peer (withdrawing a WAITING request), then ends it. */
    fun closeChat() {
        val chat = activeChat.value ?: return
        // A group chat is left without any frame to the group.
        if (chat.groupId != null) {
            endChat()
            return
        }
        SignalingClient.send("CHAT_CLOSE", chat.norritixId)
        // Withdrawing a WAITING request records when it was withdrawn.
        if (chat.status == ChatStatus.WAITING) recentCancels[chat.norritixId] = System.currentTimeMillis()
        // Read before endChat, which clears requestedPeer and activeChat and would make it always
        // false.
        val wasRequestChat = chatVisibilitySuppressed
        endChat()
        if (wasRequestChat) {
            scope.launch { restoreNearbyVisibility() }
            presentFriendOffer(chat.norritixId, chat.name)
        }
    }

    fun closeChatIfActive(norritixId: String) {
        if (activeChat.value?.norritixId == norritixId) closeChat()
    }

    /** The call ended: close the chat that was opened while it ran. */
    fun closeChatOpenedFromCall() {
        // A no-op when no chat is open, because closeChat returns on a null activeChat.
        if (openedFromCall) closeChat()
    }

    /** Undoes [suppressNearbyVisibility]. */
    suspend fun restoreNearbyVisibility() {
        // A failure is only logged, so nearby visibility can stay hidden if the call fails.
        SouverainsApi.activateUser(Identity.norritixId(), true)
            .onFailure { Log.w(TAG, "activate_user failed: ${it.message}") }
    }

    fun registerMissedCall(norritixId: String, name: String, video: Boolean) {
        val who = name.ifEmpty { L("Norritix") }
        val line = if (video) L("Missed video call from {0}", who) else L("Missed call from {0}", who)
        HistoryStore.record(norritixId, name, if (video) HistoryKind.MISSED_VIDEO else HistoryKind.MISSED_AUDIO)
        appendSystem(norritixId, line)
        // The unread count rises unless that chat is open and the app is in the foreground.
        if (activeChat.value?.norritixId != norritixId || !AppFocus.isForeground) bumpUnread(norritixId)
        notices.tryEmit(line)
        notifyIfBackgrounded(norritixId, who, line, openNorritixId = norritixId, openName = name)
    }

    fun blockNorritix(norritixId: String, name: String, permanent: Boolean) {
        // The in-memory block applies at once; only a permanent block survives a restart through
        // blockPrefs.
        blocked.add(norritixId)
        if (permanent) blockPrefs.put(norritixId, name)
        // A ringing request from the peer is dropped; an already open chat with them is left as
        // is.
        if (incoming.value?.norritixId == norritixId) {
            incoming.value = null
            ChatNotifier.clearIncomingChat?.invoke()
        }
        val sys = knownSystem(norritixId)?.takeIf { !it.isDefault }
        // The server call runs in the background, and a failure is only logged while the local
        // block stays.
        scope.launch {
            SouverainsApi.blockUser(NorritixSystems.myIdFor(sys?.id), norritixId, permanent, sys)
                .onFailure { Log.w(TAG, "block_user failed: ${it.message}") }
        }
    }

    // ── Cards ────────────────────────────────────────────────────────────────

    /** Adds a card line to [key]'s thread, counted and bannered when not in view. */
    private fun addCard(key: String, text: String, card: JSONObject, title: String) {
        val msg = systemLine(text)
        // Card data is written before the line is added, so findCard can match it as soon as the
        // transcript changes.
        cardPrefs.put("$key|${msg.id}", card.toString())
        add(key, msg)
        if (activeChat.value?.norritixId != key || !AppFocus.isForeground) {
            bumpUnread(key)
            notifyIfBackgrounded(key, title, text, openNorritixId = key, openName = title)
        }
    }

    /** Message id of the first card of [kind] in [key]'s thread that [match]es. */
    private fun findCard(key: String, kind: String, match: (JSONObject) -> Boolean = { true }): String? =
        transcript(key).firstOrNull { m ->
            val raw = cardPrefs.getString("$key|${m.id}")
            // Lines with no card data or unparsable data are skipped; the first match in
            // transcript order wins.
            raw.isNotEmpty() && runCatching { JSONObject(raw) }.getOrNull()
                ?.let { it.optString("kind") == kind && match(it) } == true
        }?.id

    /** Turns a card into a plain line with [text]; with no such card the line is added. */
    private fun resolveCard(key: String, msgId: String?, text: String) {
        // With no card found the text is appended as a plain line; otherwise the data is dropped
        // and the line's text rewritten in place.
        if (msgId == null) return appendSystem(key, text)
        cardPrefs.remove("$key|$msgId")
        update(key, msgId) { it.copy(text = text) }
    }

    fun addFriendRequestCard(norritixId: String, name: String) {
        // At most one unresolved friend request card is kept per peer.
        if (findCard(norritixId, "friendRequest") != null) return
        val who = name.ifEmpty { L("A Norritix") }
        addCard(norritixId, W(L("{0} wants to be friends with you", who), L("{0} wants to add you to their Contacts", who)),
            JSONObject().put("kind", "friendRequest").put("name", name), who)
    }

    fun resolveFriendRequestCard(norritixId: String, text: String) =
        resolveCard(norritixId, findCard(norritixId, "friendRequest"), text)

    fun addFriendSystemLine(norritixId: String, text: String) = appendSystem(norritixId, text)

    fun registerFriendRequestSent(norritixId: String, name: String) =
        appendSystem(norritixId, W(L("You sent a friend request to {0}", name), L("You asked {0} to add you as a Contact", name)))

    /** After a request-chat closed: offer friendship, unless already friends or asked. */
    fun presentFriendOffer(norritixId: String, name: String) {
        // No offer is made to a friend or to a peer already asked.
        if (norritixId in FriendManager.friendIds.value || norritixId in FriendManager.pendingOutgoing.value) return
        // Any earlier offer is removed so only the newest remains.
        dismissFriendOffer(norritixId)
        val who = name.ifEmpty { L("this Norritix") }
        addCard(norritixId, W(L("Become friends with {0}?", who), L("Add {0} to your Contacts?", who)),
            JSONObject().put("kind", "friendOffer").put("name", name), who)
    }

    fun dismissFriendOffer(norritixId: String) {
        findCard(norritixId, "friendOffer")?.let { remove(norritixId, it) }
    }

    /** The peer passed on the friend offer: it goes here too. */
    fun onFriendOfferPass(norritixId: String) = dismissFriendOffer(norritixId)

    fun addGroupInviteCard(
        inviterId: String,
        inviterName: String,
        groupId: Int,
        groupName: String,
        meetingStart: Long?,
        meetingEnd: Long?,
        series: MeetingSeriesInfo?,
    ) {
        // A repeated invite replaces the earlier card of that group.
        removeGroupInviteCard(inviterId, groupId)
        // Meeting times arrive in seconds and are scaled to ms for formatting; a missing end is
        // passed as null.
        val who = inviterName.ifEmpty { L("A friend") }
        val text = if (meetingStart != null) {
            MeetingText.invite(who, groupName, MeetingFormat.dateTimeRange(meetingStart * 1000, meetingEnd?.let { it * 1000 }))
        } else L("{0} invites you to join {1}", who, groupName)
        // A null systemId, meeting time or series leaves that field out of the card.
        val card = JSONObject().put("kind", "groupInvite").put("groupId", groupId).put("groupName", groupName)
            .put("inviterName", inviterName).put("systemId", knownSystem(inviterId)?.takeIf { !it.isDefault }?.id)
            .put("meetingStart", meetingStart).put("meetingEnd", meetingEnd).put("series", series?.toJson())
        addCard(inviterId, text, card, who)
    }

    /**
     * Cards without a groupId read as -1 and never match a real group.
     */
    fun resolveGroupInviteCard(inviterId: String, groupId: Int, text: String) =
        resolveCard(inviterId, findCard(inviterId, "groupInvite") { it.optInt("groupId", -1) == groupId }, text)

    fun removeGroupInviteCard(inviterId: String, groupId: Int) {
        findCard(inviterId, "groupInvite") { it.optInt("groupId", -1) == groupId }?.let { remove(inviterId, it) }
    }

    // ── Group chat ───────────────────────────────────────────────────────────

    /** A system line kept only in this device's group chat. */
    fun addGroupSystemLocal(groupId: Int, text: String, systemId: String?) =
        appendSystem(groupKey(groupId, systemId), text)

    /**
     * Sends a system line to the group. It is kept here too when the group is known (or
     * [forceGroup], for a group that is not in the list yet); a group just left is not.
     */
    fun sendGroupSystem(groupId: Int, groupName: String, text: String, forceGroup: Boolean, systemId: String?) {
        val key = groupKey(groupId, systemId)
        // The local line reuses this msgId, so an echo of the same message reaching append is
        // dropped as a duplicate.
        val msgId = UUID.randomUUID().toString()
        SignalingClient.send(
            type = "GROUP_MESSAGE",
            to = key,
            payload = JSONObject()
                .put("text", text)
                .put("msgId", msgId)
                .put("groupId", groupId)
                .put("groupName", groupName)
                .put("senderName", myNameOn(systemId))
                .put("groupSystem", true),
        )
        // Otherwise the frame is still sent but nothing is added locally.
        if (forceGroup || GroupManager.groups.value.any { it.key == key }) {
            add(key, systemLine(text).copy(id = msgId))
        }
    }

    fun startGroupChat(groupId: Int, groupName: String, systemId: String?) {
        // An open 1:1 chat goes through closeChat, which sends CHAT_CLOSE and may offer
        // friendship; an open group chat is just replaced.
        val key = groupKey(groupId, systemId)
        // An open 1:1 chat is closed properly first.
        activeChat.value?.takeIf { it.groupId == null && it.norritixId != key }?.let { closeChat() }
        open(ActiveChat(key, groupName, ChatStatus.ACTIVE, groupId))
    }

    fun closeGroupChatIfOpen(groupId: Int, systemId: String? = null) {
        // endChat is enough for a group, since closing one sends nothing.
        if (activeChat.value?.norritixId == groupKey(groupId, systemId)) endChat()
    }

    /** I joined the meeting room: history row and a line in the meeting chat. */
    fun noteMeetingEntered(group: SouverainsApi.GroupProfile) {
        // meetingStart may be null, and the row then carries no start.
        HistoryStore.record(group.key, group.name, HistoryKind.MEETING_ENTERED, group.meetingStart?.toString())
        addGroupSystemLocal(group.id, MeetingText.entered(myNameOn(group.systemId), group.name), group.systemId)
    }

    /** I left the call of the group [key]: for a meeting, history row and a line in its chat. */
    fun noteMeetingLeft(key: String) {
        // Unknown groups and non-meeting groups record nothing.
        val g = GroupManager.groups.value.firstOrNull { it.key == key }?.takeIf { it.isMeeting } ?: return
        HistoryStore.record(key, g.name, HistoryKind.MEETING_LEFT, g.meetingStart?.toString())
        addGroupSystemLocal(g.id, MeetingText.left(myNameOn(g.systemId), g.name), g.systemId)
    }

    /** Forward a video to several chats: a placeholder in each, then one upload (ChatManagerShareVideo.kt). */
    fun shareVideo(videoB64: String, coverB64: String, keys: List<String>, caption: String) {
        val ids = LinkedHashMap<String, String>()
        // Duplicate keys get one placeholder each. The insertion order of ids follows keys, and
        // each placeholder shows the caption as my message.
        for (key in keys.distinct()) {
            val msg = ChatMessage(id = UUID.randomUUID().toString(), text = caption, mine = true, timestamp = System.currentTimeMillis())
            add(key, msg)
            ids[key] = msg.id
        }
        // With no keys, nothing is uploaded.
        if (ids.isEmpty()) return
        scope.launch { shareVideoUpload(videoB64, coverB64, ids, caption) }
    }
}

// Size caps for chat text and quoted snapshots sent over the wire.
const val CHAT_WIRE_TEXT_LIMIT = 100_000
const val CHAT_WIRE_QUOTE_LIMIT = 1_000
// Larger quote cap used when forwarding, which carries the full original text.
const val CHAT_WIRE_FORWARD_QUOTE_LIMIT = 50_000

/**
 * A longer text keeps its first 100_000 characters; shorter text is returned unchanged.
 */
fun chatWireCapped(t: String) =
    if (t.length <= CHAT_WIRE_TEXT_LIMIT) t else t.take(CHAT_WIRE_TEXT_LIMIT)

/**
 * Check order decides the label: text wins over any attachment. Returns an empty string when
 * nothing matches.
 */
fun ChatMessage.summaryText(forward: Boolean = false): String = when {
    // A forward keeps up to 50_000 characters of the text, other quotes up to 1_000.
    text.isNotEmpty() -> text.take(if (forward) CHAT_WIRE_FORWARD_QUOTE_LIMIT else CHAT_WIRE_QUOTE_LIMIT)
    imageData != null -> L("\uD83D\uDCF7 Photo")
    audioData != null -> L("\uD83C\uDFA4 Voice message")
    latitude != null -> L("\uD83D\uDCCD Location")
    contactCard != null -> L("\uD83D\uDC64 Contact")
    videoId != null -> L("\uD83C\uDFAC Video")
    // The document name is shown as is and is not passed through L.
    documentName != null -> "\uD83D\uDCC4 $documentName"
    pollId != null -> L("\uD83D\uDCCA Poll")
    else -> ""
}

/**
 * An empty list gives an empty array.
 */
fun memberReactionsJson(list: List<MemberReaction>): JSONArray {
    val arr = JSONArray()
    // The short keys u, n, c, e must match those read in memberReactionsFrom.
    for (r in list) arr.put(JSONObject().put("u", r.uuid).put("n", r.name).put("c", r.code).put("e", r.emoji))
    return arr
}

/**
 * A null array gives an empty list. Non-object entries and entries with an empty uuid or emoji are
 * dropped.
 */
fun memberReactionsFrom(arr: JSONArray?): List<MemberReaction> =
    if (arr == null) emptyList() else (0 until arr.length()).mapNotNull {
        // Missing fields read as empty strings, so an entry without "u" or "e" is dropped by the
        // check below.
        val o = arr.optJSONObject(it) ?: return@mapNotNull null
        MemberReaction(o.optString("u"), o.optString("n"), o.optString("c"), o.optString("e"))
            .takeIf { r -> r.uuid.isNotEmpty() && r.emoji.isNotEmpty() }
    }
