package pro.norritix.shared

import dev.onvoid.webrtc.media.video.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

object CallManager {

    private const val TAG = "NorritixCallMgr"

    /**
     * SupervisorJob keeps one failed child from cancelling the others, and Dispatchers.Main runs
     * every launched block on one thread, so the call flags are only changed there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    val outgoing = MutableStateFlow<CallNorritix?>(null)
    val incoming = MutableStateFlow<CallNorritix?>(null)
    val active   = MutableStateFlow<CallNorritix?>(null)
    val muted    = MutableStateFlow(false)
    val speakerOn = MutableStateFlow(false)
    val minimized = MutableStateFlow(false)
    val localVideo  = MutableStateFlow<VideoTrack?>(null)
    val remoteVideo = MutableStateFlow<VideoTrack?>(null)
    val cameraOn = MutableStateFlow(false)
    val remoteCameraOn = MutableStateFlow(false)
    val remoteMuted = MutableStateFlow(false)
    val onHold = MutableStateFlow(false)
    val remoteOnHold = MutableStateFlow(false)
    val remoteScreenSharing = MutableStateFlow(false)
    val screenSharing = MutableStateFlow(false)
    val sharedWindow = MutableStateFlow<Long?>(null)
    val sharedScreen = MutableStateFlow<Long?>(null)
    private var shareWatch: Job? = null
    internal var earlyOffer: String? = null

    internal var client: NorritixCallClient? = null
    internal var currentNorritix: String? = null
    internal var targetDevice: String? = null
    internal var iceServers: List<SouverainsApi.IceServerConfig>? = null

    /** The Norritix whose call we're waiting to have confirmed. A watchdog job aborts the call
     *  if the confirmation never arrives, instead of leaving a one-sided leg open. */
    internal var awaitingCallAck: String? = null
    private var awaitingCallAckJob: Job? = null

    /** Outgoing-call ring-back (we wait for the peer to answer). */
    private val ringback = object {
        fun start(useSpeaker: Boolean = false) { CallSounds.ringback?.invoke(true) }
        fun stop() { CallSounds.ringback?.invoke(false) }
    }
    private fun startRingback() = ringback.start()
    private fun stopRingback() = ringback.stop()

    /** Incoming-call ring, unless the caller is muted; silent while [CallSounds.ring] is unset. */
    private fun startRing() {
        // A muted caller still gets a ringing incoming card, just without the sound.
        if (!ContactMute.isMuted(incoming.value?.norritixId)) CallSounds.ring?.invoke(true)
    }
    internal fun stopRing() { CallSounds.ring?.invoke(false) }

    /** True while ringing in or out on a 1:1 — or when a group call is live or being offered —
     *  all cues a second call would be busy. */
    private val inFlight: Boolean
        get() = outgoing.value != null || incoming.value != null || active.value != null ||
                GroupCallManager.session.value != null ||
                GroupCallManager.incoming.value != null

    // ── Outgoing ──
    fun startCall(norritixId: String, name: String, video: Boolean = false) {
        // Only one call at a time: a second start while anything rings or runs, 1:1 or group, is
        // ignored, as is an empty id.
        if (inFlight || norritixId.isEmpty()) return
        currentNorritix = norritixId
        targetDevice = null
        muted.value = false
        outgoing.value = CallNorritix(norritixId, name, video)
        CallSounds.ringback?.invoke(true) // outgoing ring-back, where the platform provides one
        SignalingClient.send("CALL_REQUEST", norritixId, JSONObject().put("video", video))
        prefetchIce()
        scope.launch { cancelUnansweredCall(norritixId, name) }
    }

    fun cancelOutgoing() {
        Log.i(TAG, "cancel outgoing (ringing=${outgoing.value != null})")
        // Withdraw the ring from the callee's devices before dropping our leg.
        outgoing.value?.let {
            // Entries older than 120_000 ms (two minutes) are pruned before the new one is
            // recorded, so the map only grows with recent callees.
            recentCallCancels.entries.removeAll { (System.currentTimeMillis() - it.value) > 120_000 }
            recentCallCancels[it.norritixId] = System.currentTimeMillis()
            SignalingClient.send("CALL_CANCEL", it.norritixId)
        }
        teardown()
    }

    /** Recent outgoing CALL_CANCELs keyed by the callee, with the time they were sent;
     *  entries older than two minutes are pruned on the next cancel. */
    internal val recentCallCancels = HashMap<String, Long>()

    // ── Incoming ──
    fun acceptIncoming() {
        val inc = incoming.value ?: return
        CallSounds.ring?.invoke(false) // stop the ring
        incoming.value = null
        // Claim the call so the user's other devices stop ringing too.
        SignalingClient.sendOn(turnSystem()?.id, "CALL_TAKEN", turnMyId())
        muted.value = false
        // Video calls start on the speaker.
        speakerOn.value = inc.video // video calls start on speaker
        active.value = inc
        HistoryStore.record(inc.norritixId, inc.name, if (inc.video) HistoryKind.VIDEO_IN else HistoryKind.AUDIO_IN)
        scope.launch { runAcceptedCall(inc) }
    }

    internal fun armCallAckGuard(norritixId: String, name: String) {
        awaitingCallAck = norritixId
        // Only one watchdog runs at a time; re-arming replaces the previous one.
        awaitingCallAckJob?.cancel()
        awaitingCallAckJob = scope.launch { callAckWatchdog(norritixId, name) }
    }

    internal fun clearCallAckGuard(norritixId: String) {
        // A clear for a different Norritix is ignored, so a late ack from an earlier call cannot
        // disarm the current guard.
        if (awaitingCallAck != norritixId) return
        awaitingCallAck = null
        awaitingCallAckJob?.cancel()
        awaitingCallAckJob = null
    }

    /** The call was never confirmed: drop it and tell the user the other side cancelled. */
    internal fun abortUnconfirmedCall(name: String) {
        teardown()
        ChatManager.notices.tryEmit(L("{0} cancelled the call", name.ifEmpty { L("This Norritix") }))
    }

    fun rejectIncoming() {
        val inc = incoming.value ?: return
        CallSounds.ring?.invoke(false) // stop the ring
        incoming.value = null
        SignalingClient.send("CALL_REJECT", inc.norritixId, targeted())
        // Same de-ring as accept: a rejection by one device must stop the other devices' ring.
        SignalingClient.sendOn(turnSystem()?.id, "CALL_TAKEN", turnMyId())
        currentNorritix = null
        targetDevice = null
    }

    fun endActive() {
        Log.i(TAG, "end active call (connected=${active.value?.connected ?: false})")
        // As the mesh host we don't hang up on the others — we drop our own leg; they stay in their call.
        // Signal CALL_END only for a genuine 1:1 hang-up.
        if (!meshHost) currentNorritix?.let { SignalingClient.send("CALL_END", it, targeted()) }
        teardown()
    }

    // ── Adding people: escalating a 1:1 call to an ad-hoc mesh call ──

    /** Most people a call can have. */
    const val MAX_CALL_PARTICIPANTS = 4

    /** True while THIS device keeps the call going as mesh host after its 1:1 peer left. */
    var meshHost = false
        private set

    /** Become the mesh HOST when the friend we're in a 1:1 with has left: keep `active` and tear down only
     *  that dead 1:1 transport, leaving the call with the others running. Returns true when this device
     *  should now host, false if the 1:1 should end normally. */
    internal fun becomeMeshHost(peer: String): Boolean {
        val cur = active.value
        // No live call, or already hosting: nothing to take over.
        if (cur == null || meshHost) return false
        if (!GroupCallManager.oneToOnePartyLeft(peer)) return false
        Log.i(TAG, "escalate: ${peer.take(6)} left — staying in the call with the others (mesh host)")
        pendingEscalation?.job?.cancel(); pendingEscalation = null
        awaitingCallAck = null; awaitingCallAckJob?.cancel(); awaitingCallAckJob = null
        // Only the transport to the departed peer closes; the local capture stays for the mesh.
        client?.closeConnectionKeepingMedia()   // dead peer only; our MIC stays live for the mesh
        remoteVideo.value = null; remoteCameraOn.value = false; remoteMuted.value = false
        onHold.value = false; remoteOnHold.value = false; remoteScreenSharing.value = false
        screenSharing.value = false; sharedWindow.value = null; sharedScreen.value = null
        shareWatch?.cancel(); shareWatch = null
        meshHost = true     // `active` stays → PiP/UI keep showing the host's call with the remaining friends
        return true
    }

    /** The host's mesh call is over → drop the host's own 1:1 call entirely (the only true teardown of a host's call). */
    fun meshEnded() {
        // Does nothing unless this device is hosting, so a second call cannot tear down twice.
        if (!meshHost) return
        meshHost = false
        teardown()
    }

    /** Ask the peer of the 1:1 call you're in to escalate it to an ad-hoc mesh with the given friends.
     *  Returns null on success (or when there's nothing to do) or a reason when it isn't possible. */
    fun addParticipants(friends: List<SouverainsApi.NorritixProfile>): String? {
        // No call or no friends means nothing to do, which is reported as success (null).
        val cur = active.value ?: return null
        if (friends.isEmpty()) return null

        // A group call is already running, or an escalation is still waiting for its ack.
        if (GroupCallManager.session.value != null || pendingEscalation != null) {
            return L("Still adding…")
        }
        // 1:1 escalation — you keep your friend leg; the others join next to it.
        if (friends.size > 2) return L("A call can have at most {0} people", MAX_CALL_PARTICIPANTS)

        // Always positive and within Int range (Int max is about 2.147e9), so the receiver's
        // `callId <= 0` check never rejects it.
        val callId = (1_000_000_000..2_000_000_000).random()

        // Account name of a friend, else the given fallback, else a generic label.
        fun accountName(uuid: String, fallback: String): String {
            val f = FriendManager.friends.value.firstOrNull { it.uuid == uuid }
            // Fallback order: friend's account name, then the friend's name when that is empty,
            // then `fallback`, then the generic label.
            return (f?.accountName?.ifEmpty { f.name } ?: fallback).ifEmpty { L("Norritix") }
        }

        // uuid → account name map for the ad-hoc call's tiles + ringing card.
        val names = HashMap<String, String>().apply {
            put(Identity.norritixId(), Identity.name())
            put(cur.norritixId, accountName(cur.norritixId, cur.name))
            for (f in friends) put(f.uuid, accountName(f.uuid, f.accountName.ifEmpty { f.name }))
        }
        val namesJson = JSONObject()
        names.forEach { (k, v) -> namesJson.put(k, v) }
        // Ask the host to ESCALATE its 1:1 with us to a mesh and ring the friend in, NEXT to us. We do NOT
        // start a leg to the friend here — we wait for the host to confirm it could (escalateConfirmed), so
        // a host that can't escalate just keeps going as 1:1 and the friend is never rung.
        SignalingClient.send(
            "CALL_ESCALATE",
            cur.norritixId,
            targeted().put("groupId", callId)
                .put("participants", JSONArray(names.keys.toList())) // the full intended mesh incl. us + host
                .put("participantNames", namesJson)
                .put("video", cur.video)
        )
        Log.i(TAG, "escalate call=$callId → ${cur.norritixId.take(6)} + ${friends.size} invitee(s), awaiting ack")
        // Watchdog: if the host never confirms, fall back to ringing the friend directly.
        val job = scope.launch { escalationTimeout(callId) }
        pendingEscalation = PendingEscalation(callId, friends, names, job)
        return null
    }

    private data class PendingEscalation(
        val callId: Int, val invitees: List<SouverainsApi.NorritixProfile>,
        val names: Map<String, String>, val job: Job,
    )
    private var pendingEscalation: PendingEscalation? = null

    /** uuid → base64 profile picture for the given Souverains. */
    private fun images(friends: List<SouverainsApi.NorritixProfile>): Map<String, String> =
        friends.mapNotNull { f -> f.imageBase64?.let { f.uuid to it } }.toMap()

    /** The host ACKed the escalation — its 1:1 is now a mesh. Keep our existing friend leg as the KEEPER and
     *  ring the new friend as a second leg NEXT to it (don't re-start the media the host just escalated). */
    internal fun escalateConfirmed(callId: Int) {
        // An ack for another callId, or one arriving after the timeout, is ignored.
        val pending = pendingEscalation?.takeIf { it.callId == callId } ?: return
        val cur = active.value ?: return
        pending.job.cancel()
        pendingEscalation = null
        // Without media nothing is started, and because pendingEscalation is already cleared the
        // escalation is simply dropped.
        val keeper = client?.meshMedia()
        if (keeper != null) {
            Log.i(TAG, "escalate: ack from ${cur.norritixId.take(6)} → mesh in place")
            // Mesh calls run on the speaker; toggling only when off avoids switching it back off.
            if (!speakerOn.value) toggleSpeaker()
            val sys = ChatManager.knownSystem(cur.norritixId)?.id
            GroupCallManager.beginAdHoc(callId, sys, cur.video,
                pending.names, images(pending.invitees), listOf(Identity.norritixId(), cur.norritixId),
                cur.norritixId, keeper, pending.invitees.map { it.uuid }, isInitiator = true)
        } else Log.w(TAG, "escalate: no media yet")
    }

    /** The host didn't confirm in time → don't strand our end waiting: drop the 1:1 leg and ring the
     *  host and the friends into the ad-hoc call directly. */
    internal fun escalateFallback(callId: Int) {
        val pending = pendingEscalation?.takeIf { it.callId == callId } ?: return
        val cur = active.value ?: return
        // Cleared before endActive so teardown does not cancel pending.job.
        pendingEscalation = null
        Log.i(TAG, "escalate: no ack from ${cur.norritixId.take(6)} → ring-again fallback")
        // Captured before endActive, because teardown clears active and currentNorritix.
        val host = cur.norritixId
        val sys = ChatManager.knownSystem(host)?.id
        val video = cur.video
        endActive() // leave the 1:1; the host is rung back in below
        GroupCallManager.beginAdHoc(callId, sys, video,
            pending.names, images(pending.invitees), listOf(Identity.norritixId()),
            externalPeer = null, external = null,
            invitees = listOf(host) + pending.invitees.map { it.uuid }, isInitiator = true)
    }

    /** A member got the host's ESCALATE (host authenticated = active.sender): confirm it and turn the
     *  live 1:1 into the host's mesh call in place, keeping the media we already have. */
    internal fun receiveEscalate(sender: String, json: JSONObject) {
        val cur = active.value ?: return
        // Only the current 1:1 peer can escalate, and never while a group call is already running.
        if (cur.norritixId != sender || GroupCallManager.session.value != null) return
        val callId = json.optInt("groupId", -1)
        // A missing groupId reads as -1; zero or negative ids are rejected.
        if (callId <= 0) return
        // Without live media no ack is sent, leaving the host to its own timeout.
        val media = client?.meshMedia() ?: return
        // The ack goes out before the mesh starts, so the host can ring the next friend without
        // waiting.
        SignalingClient.send("CALL_ESCALATE_ACK", sender, targeted().put("groupId", callId)) // confirm, so the host rings the next friend
        val nameObj = json.optJSONObject("participantNames")
        // A missing participantNames object gives an empty name map.
        val names = if (nameObj != null) nameObj.keys().asSequence().associateWith { nameObj.optString(it) } else emptyMap()
        // The FULL intended roster from the host (everyone in the mesh); fall back to just us + the host
        // when the sender omitted it.
        val partsArr = json.optJSONArray("participants")
        val parts = if (partsArr != null) (0 until partsArr.length()).map { partsArr.getString(it) }
                    else listOf(Identity.norritixId(), sender)
        Log.i(TAG, "escalate: joining mesh call=$callId in place (initiator ${sender.take(6)})")
        val sys = ChatManager.knownSystem(sender)?.id
        GroupCallManager.beginAdHoc(callId, sys, cur.video,
            names, emptyMap(), parts, externalPeer = sender,
            external = media, invitees = emptyList(), isInitiator = false)
    }

    // ── In-call media routing ──
    fun toggleMute() {
        muted.value = !muted.value
        // The engine stays muted while on hold even if the user unmutes.
        client?.setMuted(muted.value || onHold.value)
        announceMute()
    }
    /** Put the call on hold, or take it off hold, at the system's request. */
    fun systemHold(held: Boolean) {
        scope.launch { applySystemHold(held) }
    }
    fun resumeFromHold() {
        if (onHold.value) systemHold(false)
    }
    private fun announceMute() {
        val id = currentNorritix ?: return
        // Mute changes while only ringing are not signalled.
        if (active.value == null) return
        SignalingClient.send("CALL_MUTE", id, targeted().put("muted", muted.value))
    }
    fun toggleSpeaker() {
        speakerOn.value = !speakerOn.value
        client?.setSpeaker(speakerOn.value)
    }

    /** A push woke us for an incoming call: present it. */
    fun presentIncomingFromPush(norritixId: String, name: String, video: Boolean) {
        scope.launch { pro.norritix.shared.presentIncomingFromPush(norritixId, name, video) }
    }

    // ── Signaling from the relay ──
    fun handle(json: JSONObject) {
        val type = json.optString("type")
        val sender = json.optString("sender")
        Log.i(TAG, "signal $type from ${sender.take(8)}… (incoming=${incoming.value != null} active=${active.value != null} outgoing=${outgoing.value != null})")
        // A signal with no sender is dropped.
        if (sender.isEmpty()) return
        // Own echo = another of my devices answered/declined: silence my own ring.
        if (sender == Identity.norritixId()) {
            if (type == "CALL_TAKEN") scope.launch { handleTaken() }
            return
        }
        // All state handling runs on the main actor so the flags are race-free.
        scope.launch { handleSignal(type, sender, json) }
    }

    /** Ring an incoming 1:1 call, or reject it as busy while another call is in flight. */
    internal suspend fun presentIncoming(norritixId: String, name: String, video: Boolean, device: String?) {
        // A repeated ring from a caller already ringing or already connected is ignored.
        if (incoming.value?.norritixId == norritixId || active.value?.norritixId == norritixId) return
        // While busy, the reject goes back to the ringing device only, when the signal named one.
        if (inFlight) {
            SignalingClient.send("CALL_REJECT", norritixId, JSONObject().apply {
                device?.let { put("targetDevice", it) }
            })
            return
        }
        currentNorritix = norritixId
        targetDevice = device
        val known = FriendManager.friends.value.firstOrNull { it.uuid == norritixId }?.name
        incoming.value = CallNorritix(norritixId, name.ifEmpty { known ?: L("Norritix") }, video)
        startRing()
        prefetchIce()
        // No name from the signal and not a friend: look the caller up so the ring shows who it is.
        if (name.isEmpty() && known == null) {
            SouverainsApi.getNorritix(norritixId, Identity.norritixId()).onSuccess { p ->
                if (incoming.value?.norritixId == norritixId) {
                    incoming.value = incoming.value?.copy(name = p.name)
                }
            }
        }
        if (!AppFocus.isForeground) {
            ChatNotifier.postBanner?.invoke(
                norritixId,
                if (video) L("Incoming video call") else L("Incoming call"),
                L("{0} is calling — open NORRITIX to answer", incoming.value?.name ?: L("A Norritix")),
                emptyMap()
            )
        }
        scope.launch { awaitMissedIncomingCall(norritixId) }
    }

    /** Start the WebRTC engine for the current call; a stale engine (replaced meanwhile) is disposed. */
    internal suspend fun startClient(asCaller: Boolean, video: Boolean, servers: List<SouverainsApi.IceServerConfig>) {
        val engine = NorritixCallClient()
        client = engine
        // Engine callbacks may arrive on any thread; each hops onto the main scope before touching
        // state.
        engine.onRemoteVideoTrack = { track -> scope.launch { remoteVideo.value = track } }
        engine.onRemoteCamera = { on -> scope.launch { remoteCameraOn.value = on } }
        engine.onLocalSignal = { type, payload ->
            currentNorritix?.let { peer ->
                SignalingClient.send(type, peer, payload.apply { targetDevice?.let { put("targetDevice", it) } })
            }
        }
        engine.onConnected = { scope.launch { markActiveConnected() } }
        engine.onFailed = { scope.launch { failConnectingCall() } }
        // The engine starts off the main thread; the call may be torn down or replaced meanwhile.
        withContext(webrtcStarter) { engine.start(asCaller, video, servers) }
        // If client no longer points at this engine, the engine is stale: it is stopped, and none
        // of its media is published.
        if (client !== engine) {
            disposeWebrtc { engine.stop() }
            return
        }
        localVideo.value = engine.localVideoTrack
        cameraOn.value = engine.cameraOn
        // An offer that arrived before the engine was ready.
        earlyOffer?.let { sdp ->
            earlyOffer = null
            if (!asCaller) engine.handleRemoteOffer(sdp)
        }
        // The engine applies the speaker setting once it has started.
        engine.setSpeaker(speakerOn.value)
    }

    fun switchCamera(name: String): VideoTrack? {
        // An empty name is ignored; a valid one is saved even when no call is running.
        if (name.isEmpty()) return null
        Identity.saveCameraName(name)
        val c = client ?: return null
        val track = c.switchCamera(name) ?: return null
        localVideo.value = track
        return track
    }

    fun adoptMeshControls(muted: Boolean, speakerOn: Boolean) {
        this.muted.value = muted
        this.speakerOn.value = speakerOn
    }

    fun toggleCamera() {
        val c = client ?: return
        // Camera and screen share are exclusive, so the share stops first without restoring the
        // camera.
        if (screenSharing.value) stopScreenShare(false)
        val track = c.setCamera(!c.cameraOn)
        cameraOn.value = c.cameraOn
        localVideo.value = track
    }

    fun setCameraFromMesh(on: Boolean) {
        val c = client ?: return
        if (on && screenSharing.value) stopScreenShare(false)
        // Already in the requested state: nothing to change.
        if (c.cameraOn == on) return
        val track = c.setCamera(on)
        cameraOn.value = c.cameraOn
        localVideo.value = track
    }

    /** Screen sharing needs a live 1:1 engine, no pending escalation, and no group call other than one
     *  built around the current peer. */
    val canShareScreen: Boolean
        get() = active.value != null && client != null && pendingEscalation == null &&
                GroupCallManager.session.value.let { it == null || it.externalPeer == currentNorritix }

    fun meshScreenTrack(): VideoTrack? = client?.takeIf { it.screenSharing }?.screenTrack

    fun startScreenShare(sourceId: Long, isWindow: Boolean): Boolean {
        val c = client ?: return false
        if (!canShareScreen) return false
        // The peer is told before the share starts; if the first start fails the notice is
        // withdrawn. Switching sources while sharing sends no new notice.
        val first = !c.screenSharing
        if (first) announceScreen(true)
        if (!c.startScreenShare(sourceId, isWindow)) {
            if (first) announceScreen(false)
            return false
        }
        screenSharing.value = true
        cameraOn.value = c.cameraOn
        localVideo.value = c.localVideoTrack
        sharedWindow.value = if (isWindow) sourceId else null
        sharedScreen.value = if (isWindow) null else sourceId
        watchSharedWindow()
        GroupCallManager.oneToOneScreenChanged(c.screenTrack)
        return true
    }

    fun stopScreenShare(restoreCamera: Boolean = true) {
        val c = client ?: return
        shareWatch?.cancel()
        shareWatch = null
        sharedWindow.value = null
        sharedScreen.value = null
        // The engine is not sharing: only the flag is reset, and nothing is announced.
        if (!c.screenSharing) {
            screenSharing.value = false
            return
        }
        val track = c.stopScreenShare(restoreCamera)
        screenSharing.value = false
        cameraOn.value = c.cameraOn
        localVideo.value = track
        announceScreen(false)
        // When no camera track comes back, the mesh gets the placeholder track instead of nothing.
        GroupCallManager.oneToOneScreenChanged(null, track ?: c.meshPlaceholder())
    }

    private fun announceScreen(on: Boolean) {
        val id = currentNorritix ?: return
        SignalingClient.send("CALL_SCREEN", id, targeted().put("screen", on))
    }

    /** Follow the shared window while it is being shared. */
    private fun watchSharedWindow() {
        shareWatch?.cancel()
        val id = sharedWindow.value ?: return
        shareWatch = scope.launch { pro.norritix.shared.watchSharedWindow(id) }
    }

    private fun prefetchIce() {
        // A new call drops the credentials of any earlier one that ended without a teardown (a
        // rejected ring). Failures are swallowed; iceServers stays null, so ensureIce fetches
        // again when the call needs it.
        iceServers = null
        scope.launch { runCatching { ensureIce() } }
    }

    /** ICE servers for the current call, fetched once and cached until teardown. */
    internal suspend fun ensureIce(): List<SouverainsApi.IceServerConfig> =
        iceServers ?: SouverainsApi.turnCredentials(turnMyId(), turnSystem()).also { iceServers = it }

    internal fun turnSystem(): NorritixSystem? = currentNorritix?.let { ChatManager.knownSystem(it) }

    internal fun turnMyId(): String = NorritixSystems.myIdFor(turnSystem()?.id)

    /** Signal payload addressed to the peer's device that carries this call, when known. */
    internal fun targeted(): JSONObject = JSONObject().apply {
        targetDevice?.let { put("targetDevice", it) }
    }

    /** Drop every piece of call state: escalation, mesh hand-off, engine, media, rings and flags. */
    internal fun teardown(remote: Boolean = false) {
        // teardown may run more than once; every step tolerates state that is already cleared.
        ChatManager.closeChatOpenedFromCall()
        Log.i(TAG, "teardown (remote=$remote, engine=${client != null}, outgoing=${outgoing.value != null}, active=${active.value != null})")
        pendingEscalation?.job?.cancel()
        pendingEscalation = null
        // The mesh hand-off runs while currentNorritix is still set, and its failure must not
        // stop the rest of the teardown.
        runCatching {
            if (meshHost) {
                meshHost = false
                GroupCallManager.hostCallEnded()
            } else {
                currentNorritix?.let { GroupCallManager.oneToOneLegEnded(it) }
            }
        }.onFailure { Log.w(TAG, "teardown: mesh hand-off failed: ${it.message}") }
        awaitingCallAck = null
        awaitingCallAckJob?.cancel()
        awaitingCallAckJob = null
        // client is nulled before the engine stops, so a startClient still in progress sees it was
        // replaced and stops its own engine.
        val dying = client
        client = null
        localVideo.value = null
        remoteVideo.value = null
        cameraOn.value = false
        dying?.let { c -> disposeWebrtc { c.stop() } }
        remoteCameraOn.value = false
        remoteMuted.value = false
        onHold.value = false
        remoteOnHold.value = false
        remoteScreenSharing.value = false
        screenSharing.value = false
        sharedWindow.value = null
        sharedScreen.value = null
        shareWatch?.cancel()
        shareWatch = null
        earlyOffer = null
        // Sound failures are logged only; the call state below must still be cleared.
        runCatching { stopRing() }.onFailure { Log.w(TAG, "teardown: stop ring failed: ${it.message}") }
        runCatching { stopRingback() }.onFailure { Log.w(TAG, "teardown: stop ringback failed: ${it.message}") }
        outgoing.value = null
        incoming.value = null
        active.value = null
        currentNorritix = null
        targetDevice = null
        // Credentials are dropped so the next call fetches fresh ones.
        iceServers = null
        muted.value = false
        minimized.value = false
    }

}
