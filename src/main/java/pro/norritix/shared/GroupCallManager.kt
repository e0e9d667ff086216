package pro.norritix.shared

import dev.onvoid.webrtc.media.video.VideoDesktopSource
import dev.onvoid.webrtc.media.video.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject

/**
 * Appel de groupe en mesh.
 *
 * Topologie : chaque participant possède une [GroupPeerConnection] vers chaque autre (cap
 * [MAX_PARTICIPANTS]). Le signaling groupe (GROUP_CALL_*) passe par le [SignalingClient] vers
 * chaque membre, ciblé par uuid.
 */
object GroupCallManager {
    private const val TAG = "NorritixGroupCallMgr"
    private const val MAX_PARTICIPANTS = 4
    /**
     * With SupervisorJob, a failing launch cancels neither the scope nor its other coroutines.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // ── État observé ──────────────────────────────────────────────────────────
    val session = MutableStateFlow<GroupCallSession?>(null)
    val incoming = MutableStateFlow<IncomingGroupCall?>(null)
    /** Participants distants de l'appel. */
    val participants = MutableStateFlow<List<String>>(emptyList())
    /** uuids ayant un WebRTC réellement connecté ici. */
    val connectedIds = MutableStateFlow<Set<String>>(emptySet())
    // Vidéo des pairs dans le mesh
    val remoteVideos = MutableStateFlow<Map<String, VideoTrack>>(emptyMap())
    val localVideo = MutableStateFlow<VideoTrack?>(null)
    val cameraOn = MutableStateFlow(false)
    /** Caméra de chaque pair (annonces GROUP_CALL_CAMERA). */
    val remoteCameras = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    /** Pairs ayant coupé leur micro (annonces GROUP_CALL_MUTE). */
    val remoteMuted = MutableStateFlow<Set<String>>(emptySet())
    /** Pair qui partage son écran dans le mesh (annonces GROUP_CALL_SCREEN). */
    val screenSharer = MutableStateFlow<String?>(null)
    /** Est-ce que je partage mon écran dans le mesh. */
    val screenSharing = MutableStateFlow(false)
    /** Fenêtre que je partage dans le mesh. */
    val sharedWindow = MutableStateFlow<Long?>(null)
    val sharedScreen = MutableStateFlow<Long?>(null)
    /** Source + track de MON partage dans le mesh. */
    private var screenSource: VideoDesktopSource? = null
    private var screenTrack: VideoTrack? = null
    /** Mon état caméra avant de partager — rallumée si besoin à l'arrêt du partage. */
    private var cameraBeforeShare = false
    private var shareWatch: Job? = null
    internal val cameraLock = Mutex()

    /** Partage du 1:1 escaladé relayé dans le mesh ; `screen == null` = fin du partage,
     *  `after` = la vidéo qui reprend sa place. */
    fun oneToOneScreenChanged(screen: VideoTrack?, after: VideoTrack? = null) {
        // This applies only when escalated with media. A plain mesh share goes through
        // startScreenShare instead.
        if (!escalated || media == null) return
        if (screen != null) {
            // Only the transition to sharing announces and switches the screen parameters. A new
            // screen track while already sharing only replaces the track on each leg.
            val became = !screenSharing.value
            screenTrack = screen
            if (became) {
                screenSharing.value = true
                announceScreen()
            }
            connections.values.forEach { c ->
                c.replaceVideoTrack(screen)
                if (became) c.setScreenParameters(true)
            }
            // Le screen prend le slot vidéo : la caméra est coupée pour les pairs du mesh
            cameraOn.value = false
            announceCamera()
        } else if (screenSharing.value) {
            screenSharing.value = false
            screenTrack = null
            // La vidéo reprend sa place dans le mesh
            connections.values.forEach { c ->
                c.replaceVideoTrack(after)
                c.setScreenParameters(false)
            }
            announceScreen()
            // After the share, the camera state is taken back from CallManager, which owns the
            // camera in an escalated call.
            cameraOn.value = CallManager.cameraOn.value
            localVideo.value = after
            announceCamera()
        }
    }

    /** Le pair 1:1 partage → je cesse MON partage. */
    fun externalPeerStartedSharing(norritixId: String) {
        val s = session.value ?: return
        if (s.externalPeer != norritixId || !screenSharing.value) return
        Log.i(TAG, "${norritixId.take(6)} shares now — ending my share")
        stopScreenShare(cameraAfter = false)
    }

    /** Annonce mon état de partage de groupe (broadcast, ou l'arrivant seul). */
    internal fun announceScreen(toOne: String? = null) {
        val s = session.value ?: return
        // Announcements never go to me or to the 1:1 peer. A toOne target gets a single frame,
        // subject to the same filter.
        val targets = (if (toOne != null) listOf(toOne) else roster.toList())
            .filter { it != myId() && it != s.externalPeer }
        for (id in targets) {
            SignalingClient.send("GROUP_CALL_SCREEN", id,
                JSONObject().put("groupId", s.groupId).put("screen", screenSharing.value))
        }
    }

    /** Surveille la fenêtre partagée. */
    private fun watchSharedWindow() {
        shareWatch?.cancel()
        // With no shared window, only the previous watch is cancelled and nothing new is watched.
        val hwnd = sharedWindow.value ?: return
        shareWatch = scope.launch { watchSharedWindowBody(hwnd) }
    }

    val memberNames = MutableStateFlow<Map<String, String>>(emptyMap())
    val memberImages = MutableStateFlow<Map<String, String>>(emptyMap())

    /** Mon micro est-il coupé ? */
    val muted = MutableStateFlow(false)
    val speakerOn = MutableStateFlow(true)

    /** L'appel de groupe réduit en barre. */
    val minimized = MutableStateFlow(false)

    // ── État interne ──────────────────────────────────────────────────────────
    internal var media: MeshMedia? = null
    internal val connections = HashMap<String, GroupPeerConnection>()
    internal var roster = mutableSetOf<String>()
    internal var invited = mutableSetOf<String>()
    internal var iceServers: List<SouverainsApi.IceServerConfig>? = null
    internal var awaitingRoster: AwaitedRoster? = null
    /** uuid → device du membre. */
    internal val memberDevices = HashMap<String, String>()
    internal var noAnswerRing = 0L
    private var awaitingRosterJob: Job? = null
    /** Appels que JE viens d'annuler (groupId → instant de l'annulation). */
    internal val recentGroupCancels = HashMap<Int, Long>()
    /** Régime (« system id ») de la session ; null = défaut. */
    internal var callSystemId: String? = null
    internal fun ownerSystem(): NorritixSystem? =
        NorritixSystems.byId(callSystemId)?.takeIf { !it.isDefault }

    internal fun myId(): String = NorritixSystems.myIdFor(callSystemId)

    internal data class AwaitedRoster(val groupId: Int, val fromId: String, val fromName: String)

    /**
     * Any 1:1 state, whether outgoing, incoming or active, also makes me busy.
     */
    val busy: Boolean
        get() = session.value != null || incoming.value != null ||
            CallManager.outgoing.value != null || CallManager.incoming.value != null ||
            CallManager.active.value != null

    /** Caméra d'un pair : le partageur d'écran compte comme vidéo ; sinon l'annonce, à défaut le mode de l'appel. */
    fun isCameraOn(
        norritixId: String,
        known: Map<String, Boolean> = remoteCameras.value,
        sharer: String? = screenSharer.value,
    ): Boolean = norritixId == sharer || (known[norritixId] ?: session.value?.video ?: false)

    private fun startRing() {
        val inc = incoming.value
        // Groupe mis en sourdine : pas de sonnerie
        if (inc != null && !inc.adhoc && ContactMute.isMuted(ChatManager.groupKey(inc.groupId, inc.systemId))) return
        CallSounds.ring?.invoke(true)
    }

    internal fun stopRing() {
        CallSounds.ring?.invoke(false)
    }

    // ── Caller ────────────────────────────────────────────────────────────────

    fun start(groupId: Int, name: String, video: Boolean, systemId: String? = null) {
        if (busy) { Log.w(TAG, "start blocked: busy (session=${session.value != null} incoming=${incoming.value != null} 1:1=${CallManager.active.value != null || CallManager.outgoing.value != null || CallManager.incoming.value != null})"); return }
        callSystemId = systemId
        Log.i(TAG, "start group=$groupId video=$video me=${myId().take(6)} system=${systemId?.take(6) ?: "default"}")
        roster = mutableSetOf(myId())
        invited = mutableSetOf()
        participants.value = emptyList()
        memberNames.value = emptyMap()
        memberImages.value = emptyMap()
        muted.value = false
        speakerOn.value = true
        // The session is set before setupMedia, because a media failure calls teardown, which
        // clears it.
        session.value = GroupCallSession(groupId, name, video, isInitiator = true, systemId = systemId, initiatorId = myId())

        setupMedia(video)
        // A media failure has torn the call down: nothing more to start.
        if (session.value == null) return
        ringback.start(speakerOn.value)
        prefetchIce()

        scope.launch { startGroupCall(groupId, name, video) }
    }

    /** Ouvre le salon d'une réunion (lobby) sans encore y entrer. */
    fun openMeeting(groupId: Int, name: String, systemId: String? = null) {
        if (busy) { Log.w(TAG, "openMeeting blocked: busy"); return }
        callSystemId = systemId
        Log.i(TAG, "meeting $groupId: opening the lobby")
        roster = mutableSetOf(myId())
        invited = mutableSetOf()
        participants.value = emptyList()
        memberNames.value = emptyMap()
        memberImages.value = emptyMap()
        muted.value = false
        speakerOn.value = true
        session.value = GroupCallSession(groupId, name, true, isInitiator = true, systemId = systemId,
            initiatorId = myId(), meeting = true)
        setupMedia(true)
        if (session.value == null) return
        prefetchIce()
        scope.launch { refreshMeetingMembers(groupId) }
    }

    /** Entre dans la réunion dont le lobby est ouvert. */
    fun joinMeeting() {
        val s = session.value ?: return
        if (!s.meeting || s.meetingJoined) return
        // meetingJoined is set first, so a second call returns early at the check above.
        session.value = s.copy(meetingJoined = true)
        Log.i(TAG, "meeting ${s.groupId}: joining")
        SignalingClient.sendOn(s.systemId, "GROUP_CALL_TAKEN", myId(),
            JSONObject().put("groupId", s.groupId).put("meeting", true))
        GroupManager.groups.value
            .firstOrNull { it.key == ChatManager.groupKey(s.groupId, s.systemId) }
            ?.let { ChatManager.noteMeetingEntered(it) }
        setPresence(true)
        presenceJob?.cancel()
        presenceJob = scope.launch { meetingPresenceLoop() }
        scope.launch { meetingInvites(s) }
    }

    // ── Appel ponctuel par sélection de contacts (1:1 élargi) ─────────────────

    /** Titre d'un appel ponctuel : les prénoms des autres, triés, joints par « + ». */
    fun adhocTitle(names: Map<String, String>, me: String): String =
        names.filterKeys { it != me }.values
            .mapNotNull { it.trim().substringBefore(' ').takeIf { first -> first.isNotEmpty() } }
            .sortedBy { it.lowercase() }
            .joinToString("+")
            .ifEmpty { L("Call") }

    /** Ouvre le mesh au travers d'un 1:1 en cours : monte la session, garde le pair externe et
     *  fait sonner les invités (côté hôte). */
    fun beginAdHoc(
        callId: Int,
        systemId: String?,
        video: Boolean,
        names: Map<String, String>,
        images: Map<String, String>,
        initialRoster: List<String>,
        externalPeer: String?,
        external: MeshMedia?,
        invitees: List<String>,
        isInitiator: Boolean,
    ) {
        // Pas de montage sur un appel engagé ou un ring en attente
        if (session.value != null || incoming.value != null) return
        callSystemId = systemId
        Log.i(TAG, "adhoc begin call=$callId initiator=$isInitiator external=${externalPeer?.take(6) ?: "-"} " +
            "invitees=${invitees.size} sharedMedia=${external != null}")
        clearRosterGuard()
        memberNames.value = memberNames.value + names
        memberImages.value = memberImages.value + images
        // roster = les membres déjà connus + soi + le pair 1:1
        val newRoster = (initialRoster + myId() + listOfNotNull(externalPeer)).toMutableSet()
        roster = newRoster
        participants.value = listOfNotNull(externalPeer)
        invited = invitees.filter { it != myId() }.toMutableSet()
        // Média partagé avec le 1:1 : micro et haut-parleur repris de CallManager
        muted.value = if (external != null) CallManager.muted.value else false
        speakerOn.value = if (external != null) CallManager.speakerOn.value else true
        minimized.value = false
        // initiatorId = l'hôte de l'appel
        session.value = GroupCallSession(
            callId, adhocTitle(names, myId()), video,
            isInitiator = isInitiator, systemId = systemId,
            adhoc = true, externalPeer = externalPeer,
            initiatorId = if (isInitiator) myId() else (externalPeer ?: ""),
        )
        if (external != null) {
            media = external
            localVideo.value = external.videoTrack
            cameraOn.value = CallManager.cameraOn.value
            // Partage d'écran du 1:1 adopté dans le mesh (s'il y en a un)
            CallManager.meshScreenTrack()?.let {
                screenTrack = it
                screenSharing.value = true
            }
        } else {
            setupMedia(video)
            if (session.value == null) return
        }
        fetchMissingImages(names.keys)
        prefetchIce()
        if (!isInitiator) return   // appelé, pas appelant : pas de sonnerie à émettre
        // Sonneries porteuses de la liste nommée des participants
        for (id in invited) {
            val pnames = JSONObject()
            names.forEach { (k, v) -> pnames.put(k, v) }
            SignalingClient.send("GROUP_CALL_REQUEST", id, JSONObject()
                .put("text", Identity.name()).put("groupId", callId)
                .put("groupName", "Call").put("video", video)
                .put("adhoc", true).put("participantNames", pnames))
        }
        Log.i(TAG, "adhoc ringing ${invited.size}")
    }

    /** Départ du pair 1:1 d'un appel ponctuel. S'il reste d'autres participants, l'appel
     *  continue sans lui. Retourne true s'il a été traité. */
    fun oneToOnePartyLeft(peer: String): Boolean {
        val s = session.value ?: return false
        if (!s.adhoc || s.externalPeer != peer) return false
        // When nobody but me and the leaving peer is in the roster, false is returned and the
        // caller handles the departure. With a roster of 4, the log reports 2 others.
        if ((roster - myId() - peer).isEmpty()) return false
        Log.i(TAG, "adhoc: 1:1 party ${peer.take(6)} left → the call continues with ${roster.size - 2} other(s)")
        roster.remove(peer)
        participants.value = participants.value - peer
        val names = roster.associateWith { memberNames.value[it] ?: "" }
        session.value = s.copy(name = adhocTitle(names, myId()), externalPeer = null)
        // Only the initiator re-sends the roster, and the other members follow its list.
        if (s.isInitiator) broadcastRoster()    // roster re-synchronisé pour les pairs restants
        return true
    }

    /** L'unique autre partie d'un appel ponctuel sans pair 1:1 ni invité en attente ; null sinon. */
    fun soloPeerId(): String? {
        val s = session.value ?: return null
        if (!s.adhoc || s.externalPeer != null || invited.isNotEmpty()) return null
        // Null when the roster holds zero or several others besides me.
        return (roster - myId()).singleOrNull()
    }

    /** L'hôte a terminé l'appel ponctuel : LEAVE aux autres puis clôture. */
    fun hostCallEnded() {
        val s = session.value ?: return
        if (!s.adhoc) return
        // Everyone but me gets a LEAVE, including invitees who have not answered yet.
        for (id in (roster + invited).filter { it != myId() })
            SignalingClient.send("GROUP_CALL_LEAVE", id, JSONObject().put("groupId", s.groupId))
        teardown()
    }

    /** Mon 1:1 escaladé s'est terminé : je quitte le mesh. */
    fun oneToOneLegEnded(peer: String) {
        val s = session.value ?: return
        if (!s.adhoc || s.externalPeer != peer) return
        Log.i(TAG, "adhoc: 1:1 leg with ${peer.take(6)} ended → leaving the mesh")
        // The 1:1 peer gets no LEAVE, because that leg ends on its own.
        for (mid in (roster + invited).filter { it != myId() && it != peer })
            SignalingClient.send("GROUP_CALL_LEAVE", mid, JSONObject().put("groupId", s.groupId))
        teardown()
    }

    /** Mesh vide et plus aucun invité → retour au 1:1. */
    internal fun collapseIfOnlyOneToOneLeft(declinedName: String?) {
        val s = session.value ?: return
        if (!s.adhoc) return
        val ext = s.externalPeer ?: return
        // The collapse happens only when the roster holds nothing but me and the 1:1 peer, and no
        // invitee is still ringing.
        if ((roster - myId() - ext).isNotEmpty()) return
        if (invited.isNotEmpty()) return
        Log.i(TAG, "adhoc: mesh empty again → back to the 1:1 call")
        // Micro/haut-parleur rendus à CallManager, puis clôture du mesh
        CallManager.adoptMeshControls(muted.value, speakerOn.value)
        teardown()
        if (declinedName != null)
            ChatManager.notices.tryEmit(L("{0} didn't join the call", declinedName.ifEmpty { L("The Norritix") }))
    }

    /** Charge les portraits manquants des participants. */
    internal fun fetchMissingImages(ids: Collection<String>) {
        for (uuid in ids) {
            if (uuid != myId() && !memberImages.value.containsKey(uuid)) {
                scope.launch { fetchImage(uuid) }
            }
        }
    }

    // ── Micro, haut-parleur, caméra ───────────────────────────────────────────

    fun toggleMute() {
        muted.value = !muted.value
        media?.setMuted(muted.value)
        announceMute()
    }

    /** Annonce mon état micro (broadcast, ou l'arrivant seul). */
    internal fun announceMute(toOne: String? = null) {
        val s = session.value ?: return
        val targets = (if (toOne != null) listOf(toOne) else roster.toList())
            .filter { it != myId() && it != s.externalPeer }
        for (id in targets) {
            SignalingClient.send("GROUP_CALL_MUTE", id,
                JSONObject().put("groupId", s.groupId).put("muted", muted.value))
        }
    }

    fun toggleSpeaker() {
        speakerOn.value = !speakerOn.value
        media?.setSpeaker(speakerOn.value)
        ringback.setLoud(speakerOn.value)
    }

    fun switchCamera(name: String) {
        if (name.isEmpty()) return
        // The name is saved even without media or with the camera off, so the choice applies
        // later.
        Identity.saveCameraName(name)
        val m = media ?: return
        if (!cameraOn.value) return
        val track = m.switchCamera(name) ?: return
        connections.values.forEach { it.replaceVideoTrack(track) }
        localVideo.value = track
    }

    fun toggleCamera() {
        val m = media ?: return
        if (session.value == null) return
        if (screenSharing.value) {
            // In a plain mesh, stopping the share turns the camera back on and that is the whole
            // toggle. When escalated, CallManager's share is stopped and the toggle goes on.
            if (!escalated) {
                stopScreenShare(cameraAfter = true)
                return
            }
            CallManager.stopScreenShare(false)
        }
        // The target state is computed before launching, so it follows the value at the moment of
        // the tap.
        val on = !cameraOn.value
        scope.launch { toggleCameraBody(on, m) }
    }

    /** Annonce mon état vidéo (caméra ou partage d'écran). */
    internal fun announceCamera(toOne: String? = null) {
        val s = session.value ?: return
        val targets = (if (toOne != null) listOf(toOne) else roster.toList())
            .filter { it != myId() && it != s.externalPeer }
        for (id in targets) {
            SignalingClient.send("GROUP_CALL_CAMERA", id,
                JSONObject().put("groupId", s.groupId).put("video", cameraOn.value || screenSharing.value))
        }
    }

    // ── Partage d'écran ───────────────────────────────────────────────────────

    val canShareScreen: Boolean
        get() {
            val s = session.value ?: return false
            if (media == null) return false
            // Sharing on top of a 1:1 call also needs CallManager's permission.
            return s.externalPeer == null || CallManager.canShareScreen
        }

    /** Appel ponctuel monté au-dessus d'un 1:1 : le partage passe par CallManager. */
    private val escalated: Boolean
        get() = session.value?.externalPeer != null

    fun startScreenShare(sourceId: Long, isWindow: Boolean): Boolean {
        val m = media ?: return false
        if (!canShareScreen) return false
        // In an escalated call the mesh share is driven by CallManager.
        if (escalated) return CallManager.startScreenShare(sourceId, isWindow)
        val source = runCatching {
            VideoDesktopSource().apply {
                setSourceId(sourceId, isWindow)
                setFrameRate(GroupPeerConnection.SCREEN_FPS)
                setMaxFrameSize(GroupPeerConnection.SCREEN_MAX_SIZE, GroupPeerConnection.SCREEN_MAX_SIZE)
                start()
            }
        }.onFailure { Log.e(TAG, "screen share: capture start failed: ${it.message}") }
            .getOrNull() ?: return false
        val track = m.factory.createVideoTrack("g_screen0", source)
        // first is false when only the source is switched mid-share. In that case nothing is
        // re-announced, the screen parameters are not set again, and the camera state is not
        // recorded again.
        val first = !screenSharing.value
        if (first) {
            screenSharing.value = true
            announceScreen()
        }
        connections.values.forEach { c ->
            c.replaceVideoTrack(track)
            if (first) c.setScreenParameters(true)
        }
        // Changement de source en cours de partage : l'ancienne est libérée
        val oldSrc = screenSource
        val oldTrack = screenTrack
        screenSource = source
        screenTrack = track
        // oldSrc is null on a first share. On a switch, the old source and track are freed only
        // after every leg has moved to the new track.
        if (oldSrc != null) {
            disposeWebrtc {
                runCatching { oldSrc.stop() }
                runCatching { oldSrc.dispose() }
                runCatching { oldTrack?.dispose() }
            }
        }
        if (first) {
            // This is recorded only on the first share. A later source switch would otherwise
            // overwrite it with false, since the camera is already off by then.
            cameraBeforeShare = cameraOn.value
            if (cameraOn.value) {
                cameraOn.value = false
                scope.launch { showLocalVideoPlaceholder(m) }
            }
            announceCamera()
        }
        sharedWindow.value = if (isWindow) sourceId else null
        sharedScreen.value = if (isWindow) null else sourceId
        watchSharedWindow()
        Log.i(TAG, "screen share: ${if (isWindow) "window" else "screen"} $sourceId on ${connections.size} leg(s)")
        return true
    }

    fun stopScreenShare(cameraAfter: Boolean = false) {
        // When escalated with no source of my own, the active share belongs to CallManager and
        // stopping is delegated to it.
        if (escalated && screenSource == null) {
            CallManager.stopScreenShare()
            return
        }
        // The window watch and the shared ids are cleared even when no share is running.
        shareWatch?.cancel()
        shareWatch = null
        sharedWindow.value = null
        sharedScreen.value = null
        if (!screenSharing.value) return
        val m = media
        val src = screenSource
        val shared = screenTrack
        screenSource = null
        screenTrack = null
        screenSharing.value = false
        announceScreen()
        // The camera comes back if the caller asks for it, or if it was on before the share
        // started. The flag is reset so the next share starts clean.
        val wantCamera = cameraAfter || cameraBeforeShare
        cameraBeforeShare = false
        Log.i(TAG, "screen share: stopped (camera back: $wantCamera)")
        scope.launch { stopScreenShareTail(m, wantCamera, src, shared) }
    }

    /** Publie ma présence au salon (réunions seulement). */
    internal fun setPresence(present: Boolean, announce: Boolean = true) {
        val s = session.value ?: return
        if (!s.meeting) return
        val me = myId()
        val system = ownerSystem()
        scope.launch { setPresenceAndAnnounce(me, s.groupId, present, system, announce, s.systemId, s.name) }
    }

    // ── Sonnerie 1:N ──────────────────────────────────────────────────────────

    internal val ringback = Ringback()
    private var presenceJob: Job? = null

    /** Appel de groupe entrant — mis en attente (ring) pour que l'UI propose accepter/rejeter.
     *  `systemId` = régime (null défaut). `adhoc` = appel ponctuel. */
    internal fun presentIncoming(
        groupId: Int, groupName: String, fromId: String, fromName: String, video: Boolean,
        systemId: String? = null, adhoc: Boolean = false, names: Map<String, String> = emptyMap(),
        fromDevice: String? = null,
    ) {
        Log.i(TAG, "incoming group=$groupId from=${fromId.take(6)} video=$video busy=$busy system=${systemId?.take(6) ?: "default"}")
        // Rings with a groupId of zero or less are ignored.
        if (groupId <= 0) return
        // My own ring echoed back in this regime is ignored.
        if (fromId == NorritixSystems.myIdFor(systemId)) return
        // A repeated ring for the same group and regime is ignored, so the ringing and the timeout
        // are not armed twice.
        if (incoming.value?.let { it.groupId == groupId && it.systemId == systemId } == true) return
        if (busy) {
            // Déjà occupé : on rejette
            Log.w(TAG, "busy → GROUP_CALL_REJECT to ${fromId.take(6)}")
            // The REJECT goes out on the frame's regime, not on the one of the call in progress.
            SignalingClient.sendOn(systemId, "GROUP_CALL_REJECT", fromId, JSONObject().put("groupId", groupId))
            return
        }
        // callSystemId must be set before myId() is used in adhocTitle just below, because myId
        // depends on it.
        callSystemId = systemId
        memberNames.value = emptyMap()
        memberImages.value = emptyMap()
        incoming.value = IncomingGroupCall(
            groupId,
            if (adhoc) adhocTitle(names, myId())
            else groupName.ifEmpty { L("Group") },
            fromId, fromName.ifEmpty { L("Norritix") }, video, systemId,
            adhoc, fromDevice = fromDevice,
        )
        startRing()
        // Application en arrière-plan : bannière système
        if (!AppFocus.isForeground) {
            ChatNotifier.postBanner?.invoke(
                ChatManager.groupKey(groupId, systemId),
                if (video) L("Incoming group video call") else L("Incoming group call"),
                L("{0} is starting a group call in {1} — open Norritix to join",
                    fromName.ifEmpty { L("A Norritix") }, groupName.ifEmpty { L("a group") }),
                emptyMap(),
            )
        }
        prefetchIce()   // TURN prêt avant le décroché
        if (adhoc) {
            // Les noms viennent avec la frame
            memberNames.value = memberNames.value + names
            fetchMissingImages(names.keys)
        } else {
            scope.launch { refreshIncomingMembers(groupId) }
        }
        // The ring's startedAt is captured now and passed along with the groupId.
        val ringStamp = incoming.value?.startedAt
        scope.launch { incomingRingTimeout(groupId, ringStamp) }
    }

    /** Appel de groupe manqué. Ad hoc : noté comme un appel manqué de l'appelant ; groupe :
     *  carte MISSED_GROUP sous la clé du groupe. */
    fun recordMissed(inc: IncomingGroupCall?) {
        inc ?: return
        if (inc.adhoc) {
            HistoryStore.record(inc.fromId, inc.fromName, HistoryKind.MISSED_AUDIO)
        } else {
            HistoryStore.record(
                ChatManager.groupKey(inc.groupId, inc.systemId), inc.name,
                HistoryKind.MISSED_GROUP,
            )
        }
    }

    /** Appel de groupe manqué, connu seulement par son groupId et son nom. */
    fun recordMissed(groupId: Int, groupName: String) {
        // Ids of zero or less are not recorded.
        if (groupId <= 0) return
        HistoryStore.record(
            "group-$groupId", groupName.ifEmpty { L("Group") },
            HistoryKind.MISSED_GROUP,
        )
    }

    // ── Callee ────────────────────────────────────────────────────────────────

    /** Accepte l'appel de groupe entrant. */
    fun acceptIncoming() {
        val inc = incoming.value ?: return
        Log.i(TAG, "accept incoming group=${inc.groupId} from=${inc.fromId.take(6)}")
        stopRing()
        incoming.value = null
        // TAKEN is addressed to my own id, so my other devices see it under their own-sender
        // branch in handle() and stop ringing.
        SignalingClient.sendOn(inc.systemId, "GROUP_CALL_TAKEN", myId(), JSONObject().put("groupId", inc.groupId))

        val s = GroupCallSession(inc.groupId, inc.name, inc.video, isInitiator = false,
            systemId = inc.systemId, adhoc = inc.adhoc,
            initiatorId = inc.fromId)
        // The roster starts as just me and the caller, and the other members arrive with the
        // caller's roster.
        roster = mutableSetOf(myId(), inc.fromId)
        participants.value = emptyList()
        muted.value = false
        speakerOn.value = !inc.adhoc   // un appel ponctuel part en oreillette, un groupe au haut-parleur
        session.value = s
        setupMedia(inc.video)
        if (session.value == null) return
        // targetDevice is added only when the ringing device is known.
        SignalingClient.send("GROUP_CALL_ACCEPT", inc.fromId, JSONObject()
            .put("text", Identity.name()).put("groupId", inc.groupId)
            .apply { inc.fromDevice?.let { put("targetDevice", it) } })
        // Arme l'attente du roster de l'appelant
        armRosterGuard(inc.groupId, inc.fromId, inc.fromName)
    }

    /** Rejette l'appel de groupe entrant. */
    fun rejectIncoming() {
        val inc = incoming.value ?: return
        stopRing()
        incoming.value = null
        SignalingClient.send("GROUP_CALL_REJECT", inc.fromId, JSONObject().put("groupId", inc.groupId)
            .apply { inc.fromDevice?.let { put("targetDevice", it) } })
        SignalingClient.sendOn(inc.systemId, "GROUP_CALL_TAKEN", myId(), JSONObject().put("groupId", inc.groupId))
    }

    /** Quitte l'appel de groupe (teardown local + signal de départ aux autres). */
    fun leaveCall() {
        // Lobby d'une réunion jamais rejointe : clôture locale, sans LEAVE
        session.value?.let {
            // A lobby that was never joined closes locally, and no LEAVE or presence update goes
            // out.
            if (it.meeting && !it.meetingJoined) {
                teardown()
                closeMeetingChat(it)
                return
            }
        }
        session.value?.let {
            if (!it.adhoc) ChatManager.noteMeetingLeft(ChatManager.groupKey(it.groupId, it.systemId))
        }
        val s = session.value ?: return
        val others = (roster - myId()) + invited
        if (s.isInitiator && !s.meeting) {
            // Entries older than 120 s (120_000 ms) are pruned before this cancel is recorded, so
            // the map never holds more than the last two minutes of cancels.
            recentGroupCancels.entries.removeAll { System.currentTimeMillis() - it.value > 120_000 }
            recentGroupCancels[s.groupId] = System.currentTimeMillis()
        }
        Log.i(TAG, "leave (initiator=${s.isInitiator}, notifying ${others.size})")
        // Ad hoc : le LEAVE ne va pas au pair 1:1
        for (id in others) {
            if (id != s.externalPeer) SignalingClient.send("GROUP_CALL_LEAVE", id, JSONObject().put("groupId", s.groupId))
        }
        // Escaladé : le pair 1:1 est lu avant teardown (qui vide la session)
        val escalatedPeer = if (s.adhoc) s.externalPeer else null
        if (s.meeting) setPresence(false)
        teardown()
        if (s.meeting) closeMeetingChat(s)
        // Leaving an escalated call also ends the 1:1 call underneath it.
        escalatedPeer?.let { if (CallManager.active.value != null) CallManager.endActive() }
    }

    /** Ferme le chat du groupe de la réunion s'il est ouvert. */
    private fun closeMeetingChat(s: GroupCallSession) {
        if (!s.meeting) return
        ChatManager.closeGroupChatIfOpen(s.groupId, s.systemId)
    }

    // ── Signaling ─────────────────────────────────────────────────────────────

    fun handle(json: JSONObject) {
        val type = json.optString("type")
        val sender = json.optString("sender")
        if (sender.isEmpty()) return
        val sysId = ChatManager.frameSystemId(json)
        // Pendant un appel, seules les frames de son régime (ou une nouvelle sonnerie) passent
        val idle = session.value == null && incoming.value == null
        // While a call or ring is active, frames from any other regime are dropped.
        // GROUP_CALL_REQUEST still passes, so that presentIncoming can answer it with a busy
        // REJECT.
        if (!idle && callSystemId != sysId && type != "GROUP_CALL_REQUEST") return
        if (sysId != null && sender != NorritixSystems.myIdFor(sysId)) {
            ChatManager.notePeerSystem(sender, sysId)
        }
        // Frame d'un autre de mes appareils
        if (sender == NorritixSystems.myIdFor(sysId)) {
            if (type == "GROUP_CALL_TAKEN") scope.launch { onTakenElsewhere(json) }
            return
        }
        scope.launch { handleGroupCallMessage(json, type, sender, sysId) }
    }

    /** Envoie le roster (uuids + noms) à chaque participant. */
    internal fun broadcastRoster() {
        val s = session.value ?: return
        val list = JSONArray().apply { roster.forEach { put(it) } }
        val names = JSONObject().apply {
            // My own name comes from Identity, and unknown members are sent with an empty name.
            roster.forEach { put(it, if (it == myId()) Identity.name() else memberNames.value[it] ?: "") }
        }
        for (pid in roster - myId()) {
            SignalingClient.send("GROUP_CALL_ROSTER", pid, JSONObject()
                .put("groupId", s.groupId).put("participants", list).put("participantNames", names))
        }
        refreshAdhocTitle()
    }

    internal fun refreshAdhocTitle() {
        val s = session.value ?: return
        if (!s.adhoc) return
        val title = adhocTitle(roster.associateWith { memberNames.value[it] ?: "" }, myId())
        // The session is rewritten only when the title actually changes, so observers are not
        // notified needlessly.
        if (title != s.name) session.value = s.copy(name = title)
    }

    /**
     * The roster includes me. A roster of 3 leaves 1 seat, and one larger than the cap gives 0
     * instead of a negative number.
     */
    fun seatsLeft(): Int = (MAX_PARTICIPANTS - roster.size).coerceAtLeast(0)

    fun mayAddParticipants(): Boolean = CallLimits.ANY_MEMBER_MAY_ADD

    /** Membres du groupe qui ne sont pas dans l'appel. */
    suspend fun groupMembersNotInCall(): List<SouverainsApi.NorritixProfile> {
        val s = session.value ?: return emptyList()
        if (s.adhoc) return emptyList()
        val members = SouverainsApi.getGroupMembers(myId(), s.groupId, ownerSystem()).getOrNull()
            ?: return emptyList()
        // The session may have ended or changed while the members were being fetched. A stale list
        // is dropped instead of being shown for another call.
        if (session.value?.groupId != s.groupId) return emptyList()
        return members
            .filter { it.uuid != myId() && !roster.contains(it.uuid) }
            .map { it.copy(systemId = s.systemId) }
    }

    /** Fait sonner de nouvelles personnes ; retourne un message d'erreur, ou null. */
    fun addParticipants(people: List<SouverainsApi.NorritixProfile>, groupMemberIds: Set<String>): String? {
        val s = session.value ?: return null
        if (!mayAddParticipants()) return L("Only the caller can add people to this call")
        val fresh = people.filter { !roster.contains(it.uuid) && it.uuid != myId() }
        if (fresh.isEmpty()) return null
        // The whole batch is refused when it does not fit, so no partial ringing happens.
        if (fresh.size > seatsLeft()) return L("A call can have at most {0} people", MAX_PARTICIPANTS)
        fresh.forEach { person ->
            val displayName = person.accountName.ifEmpty { person.name }.ifEmpty { L("Norritix") }
            // A name that is already known is not overwritten.
            if (memberNames.value[person.uuid].isNullOrEmpty()) {
                memberNames.value = memberNames.value + (person.uuid to displayName)
            }
            person.imageBase64?.takeIf { it.isNotEmpty() }?.let {
                memberImages.value = memberImages.value + (person.uuid to it)
            }
            invited.add(person.uuid)
            callSystemId?.let { ChatManager.notePeerSystem(person.uuid, it) }
            val frame = JSONObject().put("text", Identity.name()).put("groupId", s.groupId).put("video", s.video)
            // Only members of a non-adhoc group get a group ring. Everyone else gets an adhoc ring
            // with the names of the current roster plus their own.
            if (!s.adhoc && groupMemberIds.contains(person.uuid)) {
                frame.put("groupName", s.name)
            } else {
                // Hors du groupe : l'invité reçoit l'appel comme ponctuel, avec les noms
                val names = JSONObject().apply {
                    roster.forEach { put(it, if (it == myId()) Identity.name() else memberNames.value[it] ?: "") }
                    put(person.uuid, displayName)
                }
                frame.put("groupName", "Call").put("adhoc", true).put("participantNames", names)
            }
            SignalingClient.send("GROUP_CALL_REQUEST", person.uuid, frame)
            scope.launch { watchInvite(s, person) }
        }
        Log.i(TAG, "added ${fresh.size} → ringing")
        return null
    }

    // ── Mesh ──────────────────────────────────────────────────────────────────

    internal fun connectMesh() {
        (roster - myId()).forEach { ensureConnection(it) }
    }

    /** Leg vers `norritix`, créé au besoin (jamais vers soi ni vers le pair 1:1). */
    internal fun ensureConnection(norritix: String): GroupPeerConnection? {
        connections[norritix]?.let { return it }
        val s = session.value ?: return null
        val m = media ?: return null
        // MAX_PARTICIPANTS counts me too, so the cap is 3 legs when it is 4. The 1:1 peer never
        // gets a leg, because that media already flows over the 1:1 call.
        if (norritix == myId() || norritix == s.externalPeer || connections.size >= MAX_PARTICIPANTS - 1) return null
        // Le plus petit uuid fait l'offre
        val asCaller = myId() < norritix
        Log.i(TAG, "opening leg to ${norritix.take(6)} asCaller=$asCaller")
        val conn = GroupPeerConnection(m, norritix, asCaller)
        // The leg callbacks hop onto scope before touching state.
        conn.onConnected = { scope.launch { markConnected(norritix) } }
        conn.onLocalSignal = { type, payload ->
            SignalingClient.send(type, norritix, payload.put("groupId", s.groupId))
        }
        conn.onRemoteVideoTrack = { track -> scope.launch { showRemoteVideo(norritix, track) } }
        connections[norritix] = conn
        if (!participants.value.contains(norritix)) participants.value = participants.value + norritix
        scope.launch { openLeg(s, norritix, conn) }
        return conn
    }

    internal fun removeParticipant(norritix: String) {
        connectedIds.value = connectedIds.value - norritix
        connections.remove(norritix)?.let { c -> disposeWebrtc { c.stop() } }
        roster.remove(norritix)
        participants.value = participants.value.filterNot { it == norritix }
        remoteVideos.value = remoteVideos.value - norritix
        remoteCameras.value = remoteCameras.value - norritix
        remoteMuted.value = remoteMuted.value - norritix
        if (screenSharer.value == norritix) screenSharer.value = null
        // Only the initiator re-sends the roster after someone leaves.
        if (session.value?.isInitiator == true) broadcastRoster()
        // A departure can bring an adhoc call back to the plain 1:1 call.
        collapseIfOnlyOneToOneLeft(null)
    }

    private fun setupMedia(video: Boolean) {
        // Un échec média (audio refusé, device KO) clôt l'appel proprement
        val m: MeshMedia = try {
            GroupCallMedia(video)
        } catch (e: Throwable) {
            Log.e(TAG, "media setup failed: $e")
            ChatManager.notices.tryEmit(L("Could not set up the call's audio/video"))
            teardown()
            return
        }
        media = m
        localVideo.value = m.videoTrack
        cameraOn.value = video
        // The current mute and speaker state is applied to the new media before use.
        m.setMuted(muted.value)
        m.setSpeaker(speakerOn.value)
    }

    internal fun rememberImages(members: List<SouverainsApi.NorritixProfile>) {
        memberImages.value = memberImages.value.toMutableMap().apply {
            members.forEach { m -> m.imageBase64?.takeIf { it.isNotEmpty() }?.let { put(m.uuid, it) } }
        }
    }

    /** Charge les ICE servers en tâche de fond, avant l'ouverture des legs. */
    private fun prefetchIce() { scope.launch { ensureIce() } }

    /** ICE servers mémorisés pour la session (vidés au teardown). */
    internal suspend fun ensureIce(): List<SouverainsApi.IceServerConfig> {
        // Cached for the whole session and cleared at teardown, so the legs reuse one set of TURN
        // credentials.
        iceServers?.let { return it }
        val cfg = SouverainsApi.turnCredentials(myId(), ownerSystem())
        iceServers = cfg
        return cfg
    }

    /** Arme l'attente du roster côté callee. */
    private fun armRosterGuard(groupId: Int, fromId: String, fromName: String) {
        awaitingRoster = AwaitedRoster(groupId, fromId, fromName)
        // A previous guard is cancelled, so only one roster wait is ever running.
        awaitingRosterJob?.cancel()
        awaitingRosterJob = scope.launch { guardRoster(groupId, fromName) }
    }

    /** Annule l'attente du roster. */
    internal fun clearRosterGuard() {
        awaitingRoster = null
        awaitingRosterJob?.cancel()
        awaitingRosterJob = null
    }

    /** Appel annulé avant tout roster : on coupe proprement. */
    internal fun abortUnconfirmedGroupCall(fromName: String) {
        clearRosterGuard()
        teardown()
        ChatManager.notices.tryEmit(L("{0} cancelled the group call", fromName.ifEmpty { L("The caller") }))
    }

    internal fun teardown() {
        // The chat opened from the call is closed only when no 1:1 call is still active.
        if (CallManager.active.value == null) ChatManager.closeChatOpenedFromCall()
        memberDevices.clear()
        presenceJob?.cancel(); presenceJob = null
        Log.i(TAG, "teardown (roster=${roster.size} conns=${connections.size})")
        clearRosterGuard()
        // Snapshot des ressources, puis reset immédiat ; la libération passe par disposeWebrtc
        val dyingConns = connections.values.toList()
        connections.clear()
        val dyingMedia = media
        media = null
        // Source de mon partage dans le mesh (le track d'un partage 1:1 adopté n'est pas à moi)
        val dyingScreenSrc = screenSource
        val dyingScreenTrack = if (dyingScreenSrc != null) screenTrack else null
        screenSource = null
        screenTrack = null
        shareWatch?.cancel(); shareWatch = null
        screenSharing.value = false
        sharedWindow.value = null
        sharedScreen.value = null
        screenSharer.value = null
        cameraBeforeShare = false
        disposeWebrtc {
            // The legs stop before the media, because the legs were built on that media.
            dyingConns.forEach { runCatching { it.stop() } }       // chaque leg d'abord
            runCatching { dyingScreenSrc?.stop() }
            runCatching { dyingScreenSrc?.dispose() }
            runCatching { dyingScreenTrack?.dispose() }
            runCatching { dyingMedia?.stop() }            // le média après les legs
        }
        stopRing()
        ringback.stop()
        session.value = null
        incoming.value = null
        participants.value = emptyList()
        connectedIds.value = emptySet()
        remoteVideos.value = emptyMap()
        localVideo.value = null
        roster = mutableSetOf()
        invited = mutableSetOf()
        muted.value = false
        speakerOn.value = true
        cameraOn.value = false
        remoteCameras.value = emptyMap()
        remoteMuted.value = emptySet()
        memberNames.value = emptyMap()
        memberImages.value = emptyMap()
        minimized.value = false
        iceServers = null
        // CallManager is told last, after every mesh field is back at its default.
        CallManager.meshEnded()
    }
}
