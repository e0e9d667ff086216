package pro.norritix.shared

import java.io.File
import java.util.Base64
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Localised display label for a history entry kind.
 */
val HistoryKind.label: String get() = when (this) {
    // There is no else branch, so a new HistoryKind will not compile until it gets a label here.
    HistoryKind.CHAT -> L("Chat")
    HistoryKind.AUDIO_IN -> L("Incoming audio")
    HistoryKind.AUDIO_OUT -> L("Outgoing audio")
    HistoryKind.VIDEO_IN -> L("Incoming video")
    HistoryKind.VIDEO_OUT -> L("Outgoing video")
    HistoryKind.MISSED_AUDIO -> L("Missed audio")
    HistoryKind.MISSED_VIDEO -> L("Missed video")
    HistoryKind.MISSED_GROUP -> L("Missed group call")
    // Group and meeting kinds share a label wherever the wording is the same, so the label alone
    // does not tell the two scopes apart.
    HistoryKind.GROUP_CREATED, HistoryKind.MEETING_CREATED -> L("Created")
    HistoryKind.GROUP_ENTERED, HistoryKind.MEETING_ENTERED -> L("Entered")
    HistoryKind.GROUP_LEFT, HistoryKind.MEETING_LEFT -> L("Left")
    HistoryKind.GROUP_DELETED -> L("Deleted")
    // The product name is passed through L as the {0} argument rather than written into the
    // template.
    HistoryKind.GROUP_MEMBER_REMOVED, HistoryKind.MEETING_MEMBER_REMOVED -> L("{0} removed", L("Norritix"))
    HistoryKind.GROUP_REMOVED_BY_ADMIN -> L("Removed by group admin")
    HistoryKind.MEETING_REMOVED_BY_ORGANIZER -> L("Removed by organizer")
    HistoryKind.GROUP_INVITED, HistoryKind.MEETING_INVITED -> L("{0} invited", L("Norritix"))
    HistoryKind.GROUP_INVITE_RESENT, HistoryKind.MEETING_INVITE_RESENT -> L("Resent invite to {0}", L("Norritix"))
    HistoryKind.GROUP_INVITE_RECEIVED, HistoryKind.MEETING_INVITE_RECEIVED -> L("Invite received")
    HistoryKind.MEETING_ACCEPTED -> L("Invite accepted")
    HistoryKind.MEETING_CANCELLED -> L("Cancelled")
    HistoryKind.MEETING_ABSENT -> L("Cannot attend")
    HistoryKind.MEETING_ATTEND -> L("Attend")
    HistoryKind.MEETING_PAST -> L("Past")
}

/**
 * History of chat, call and group events, kept in memory and persisted to history.json in the data dir.
 */
object HistoryStore {
    private const val CAP = 200
    private val file: File get() = File(DesktopPlatform.dataDir, "history.json")
    /**
     * All launches run on Main, so changes to events are serialised. SupervisorJob keeps one
     * failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    val events = MutableStateFlow<List<HistoryEvent>>(emptyList())
    private var loaded = false

    fun ensureLoaded() {
        if (loaded) return
        // The flag is set before reading, so a failed or empty load is never retried.
        loaded = true
        events.value = load()
    }

    /**
     * Display name for a History row: a group's current name from the groups registry, a friend's current
     * non-empty name, otherwise the stored name.
     */
    fun shownName(e: HistoryEvent): String {
        if (e.isGroup) {
            return GroupManager.groups.value.firstOrNull { it.key == e.norritixId }?.name ?: e.name
        }
        val n = FriendManager.friends.value.firstOrNull { it.uuid == e.norritixId }?.name
        return n?.takeIf { it.isNotEmpty() } ?: e.name
    }

    /**
     * A chat event. `action` is "sent" (pending) or "delivered". Skipped when the peer's latest chat row has
     * the same action and is less than 5 minutes old. Name and avatar are filled in place afterwards.
     */
    fun recordChat(key: String, action: String) {
        if (key.isEmpty()) return
        scope.launch {
            ensureLoaded()
            val now = System.currentTimeMillis()
            val last = events.value.firstOrNull { it.norritixId == key && it.kind == HistoryKind.CHAT }
            // Only the peer's newest chat row is compared here, wherever it sits in the list.
            // 300_000 ms is 5 minutes.
            if (last != null && last.action == action && now - last.at < 300_000L) return@launch
            val prev = events.value.firstOrNull { it.norritixId == key }
            val isGroup = ChatManager.groupIdFrom(key) != null
            // Group: name/avatar follow the CURRENT group (registry). 1:1: the contact from the friends list.
            val group = if (isGroup) GroupManager.groups.value.firstOrNull { it.key == key } else null
            val freshName =
                if (isGroup) group?.name else FriendManager.friends.value.firstOrNull { it.uuid == key }?.name
            // The fallback order is the fresh non-empty name, then the peer's previous row, then a
            // placeholder.
            val name = freshName?.takeIf { it.isNotEmpty() } ?: prev?.name ?: (if (isGroup) "Group" else "Norritix")
            // Avatar: thumbnail of the friend's current photo, else the previous row's avatar.
            val ev = HistoryEvent(java.util.UUID.randomUUID().toString(), key, name, HistoryKind.CHAT,
                now, currentPhoto(key)?.let { withContext(Dispatchers.Default) { thumb96(it) } } ?: prev?.avatarB64, action = action)
            // Chat rows always go on top, whatever their time, and the list is cut to CAP.
            events.value = (listOf(ev) + events.value).take(CAP)
            save()
            // Missing avatar or placeholder name: refresh both in place from the group or the remote profile.
            if (ev.avatarB64 == null || ev.name == "Norritix") {
                val (liveName, img) = if (isGroup) null to group?.imageBase64 else
                    SouverainsApi.getNorritix(key, Identity.norritixId()).getOrNull().let { it?.name to it?.imageBase64 }
                val thumb = withContext(Dispatchers.Default) { thumb96(img) }
                events.value = events.value.map { e ->
                    if (e.id != ev.id) e
                    else e.copy(
                        name = if (e.name == "Norritix") liveName?.takeIf { it.isNotEmpty() } ?: e.name else e.name,
                        avatarB64 = thumb ?: e.avatarB64,
                    )
                }
                save()
            }
        }
    }

    /** Marks the newest pending ("sent") chat row of [key] as delivered. */
    fun markChatDelivered(key: String) {
        scope.launch {
            ensureLoaded()
            val row = events.value.firstOrNull {
                // The first match is the newest, because the list is kept newest first.
                it.norritixId == key && it.kind == HistoryKind.CHAT && it.action == "sent"
            } ?: return@launch
            events.value = events.value.map { e ->
                if (e.id != row.id) e else e.copy(action = "delivered")
            }
            save()
        }
    }

    fun record(norritixId: String, name: String, kind: HistoryKind, action: String? = null, imageBase64: String? = null, at: Long = System.currentTimeMillis()) {
        val isGroupEvent = kind == HistoryKind.MISSED_GROUP || kind.isGroup || kind.isMeeting
        // Ids starting with "group-" are accepted only for group, meeting or missed-group kinds.
        if (norritixId.isEmpty() || (norritixId.startsWith("group-") && !isGroupEvent)) return
        scope.launch {
            ensureLoaded()
            // Chat: skip when the newest row is a chat with the same peer that is less than 5 minutes old.
            val top = events.value.firstOrNull()
            // Unlike recordChat, this looks only at the very top row and ignores the action.
            if (kind == HistoryKind.CHAT && top != null && top.norritixId == norritixId && top.kind == HistoryKind.CHAT &&
                System.currentTimeMillis() - top.at < 5 * 60 * 1000
            ) return@launch
            val ev = HistoryEvent(java.util.UUID.randomUUID().toString(), norritixId, name.ifEmpty { "Norritix" }, kind, at, avatarB64 = null, action = action)
            // Insert by time (newest first).
            val base = events.value
            // Newest first: the new row goes before the first row that is not newer, so ties land
            // above existing rows, and with no such row it is appended. For example, times [50,
            // 30, 10] and at = 30 give i = 1. The take(CAP) then drops the oldest rows past 200.
            val i = base.indexOfFirst { it.at <= at }.let { if (it < 0) base.size else it }
            events.value = (base.take(i) + ev + base.drop(i)).take(CAP)
            save()
            var img: String? = null
            // This starts as "" rather than null so that group events keep their stored name: the
            // empty value fails the isNotEmpty check below.
            var liveName: String? = ""
            if (isGroupEvent) {
                // Group: image from the caller or the groups registry, no remote lookup.
                img = imageBase64 ?: GroupManager.groups.value.firstOrNull { it.key == norritixId }?.imageBase64
            } else {
                // 1:1: image and name from the friends list first.
                val fr = FriendManager.friends.value.firstOrNull { it.uuid == norritixId }
                img = fr?.imageBase64
                liveName = fr?.name ?: ""
                // Fall back to the remote profile for whatever is still missing.
                if (img == null || (ev.name == "Norritix" && liveName.isNullOrEmpty())) {
                    SouverainsApi.getNorritix(norritixId, Identity.norritixId()).getOrNull()?.let {
                        if (img == null) img = it.imageBase64
                        if (liveName.isNullOrEmpty()) liveName = it.name
                    }
                }
            }
            val thumb = withContext(Dispatchers.Default) { thumb96(img) }
            // The row is found again by id because other launches on Main may have changed the
            // list while this one was suspended. If the row was trimmed away meanwhile, the map
            // changes nothing.
            events.value = events.value.map { e ->
                if (e.id != ev.id) e
                else e.copy(
                    name = if (e.name == "Norritix") liveName?.takeIf { it.isNotEmpty() } ?: e.name else e.name,
                    avatarB64 = thumb ?: e.avatarB64,
                )
            }
            save()
            // Sync to the other devices the FINAL row (resolved name/avatar).
            events.value.firstOrNull { it.id == ev.id }?.let { DeviceSync.sendHistory(it) }
        }
    }

    /** A history event received from another device: inserted by its id, without re-sync or remote fetch.
     *  Skipped when the id is already known or a matching row lies within 2 minutes. */
    fun insertRemote(json: JSONObject, catchUp: Boolean = false) {
        val uuid = json.optString("historyId")
        // An unknown kind drops the event entirely.
        val kind = runCatching { HistoryKind.valueOf(json.optString("historyKind")) }.getOrNull() ?: return
        val peer = json.optString("cardPeer")
        if (uuid.isEmpty() || peer.isEmpty()) return
        // Chat events are only taken during catch-up.
        if (kind == HistoryKind.CHAT && !catchUp) return
        // historyAt is in seconds; without it: now
        val atSeconds = json.optDouble("historyAt", 0.0)
        // Seconds become milliseconds, so 12.5 becomes 12500. A missing, zero or negative value
        // means now.
        val atMs = if (atSeconds > 0) (atSeconds * 1000).toLong() else System.currentTimeMillis()
        val action = if (json.has("historyAction")) json.optString("historyAction") else null
        scope.launch {
            ensureLoaded()
            val cur = events.value
            if (cur.any { it.id == uuid }) return@launch
            // Same peer, kind and action within 2 minutes counts as a duplicate.
            if (cur.any { it.norritixId == peer && it.kind == kind && it.action == action && abs(it.at - atMs) < 120_000 }) return@launch
            val ev = HistoryEvent(
                uuid, peer,
                json.optString("text").ifEmpty { "Norritix" },
                kind, atMs,
                avatarB64 = json.optString("imageData").takeIf { it.isNotEmpty() },
                action = action,
            )
            // by time into the order (like record)
            val i = cur.indexOfFirst { it.at <= atMs }.let { if (it < 0) cur.size else it }
            events.value = (cur.take(i) + ev + cur.drop(i)).take(CAP)
            save()
        }
    }

    fun remove(ids: Set<String>) {
        events.value = events.value.filterNot { it.id in ids }
        save()
    }

    /** Moves the rows of groups to the id returned by [rekey]; saves only when something changed. */
    fun rekeyGroups(rekey: (String) -> String) {
        ensureLoaded()
        var changed = false
        val next = events.value.map { ev ->
            if (ChatManager.groupIdFrom(ev.norritixId) == null) return@map ev
            val k = rekey(ev.norritixId)
            if (k == ev.norritixId) ev else { changed = true; ev.copy(norritixId = k) }
        }
        if (changed) {
            events.value = next
            save()
        }
    }

    fun clear() {
        events.value = emptyList()
        save()
    }

    /** The system of [key] as known now: the group's system or the peer's routed system, else the
     *  default system. */
    private fun liveSystem(key: String): NorritixSystem {
        val sysId =
            if (ChatManager.groupIdFrom(key) != null) ChatManager.groupSystemIdFrom(key)
            else ChatManager.routedSystemId(key)
        return sysId?.let(NorritixSystems::byId) ?: NorritixSystems.defaultSystem()
    }

    /**
     * Stamps rows without a system with the live one and re-stamps 1:1 rows whose routed system changed.
     * Returns the same list instance when nothing changed.
     */
    private fun stamp(list: List<HistoryEvent>): List<HistoryEvent> {
        var changed = false
        val next = list.map { e ->
            val s = when {
                // untagged row: live system
                e.systemId == null -> liveSystem(e.norritixId)
                // tagged 1:1 row: re-stamp when the routed system differs
                ChatManager.groupIdFrom(e.norritixId) == null -> {
                    val live = ChatManager.routedSystemId(e.norritixId)
                    // A null routed system keeps the existing tag. Tagged group rows never reach
                    // this branch and are never re-stamped.
                    if (live == null || live == e.systemId) null else NorritixSystems.byId(live)
                }
                else -> null
            }
            if (s == null) e
            else {
                changed = true
                // "#0063A9" when the system has no colour
                e.copy(systemId = s.id, systemName = s.name, systemColor = s.colorHex ?: "#0063A9")
            }
        }
        // Callers rely on getting back the identical list when no row changed.
        return if (changed) next else list
    }

    fun stampSystems() {
        ensureLoaded()
        // stamp returns the same instance when nothing changed, so an identity check is enough to
        // skip the write.
        stamp(events.value).let { if (it !== events.value) {
            events.value = it
            save()
        } }
    }

    /** The friend's current photo for a 1:1 key; null for groups. */
    fun currentPhoto(key: String): String? {
        if (ChatManager.groupIdFrom(key) == null) {
            return FriendManager.friends.value.firstOrNull { it.uuid == key }?.imageBase64
        }
        return null
    }

    /** Best effort: on failure the events stay in memory and the error is logged. */
    private fun save(): Result<Unit> =
        runCatching {
            // Every row is stamped before writing, so saved rows always carry a system id.
            events.value = stamp(events.value)
            val arr = JSONArray()
            events.value.forEach { e ->
                arr.put(
                    JSONObject()
                        .put("id", e.id).put("peerId", e.norritixId)
                        .put("name", e.name).put("kind", e.kind.name).put("at", e.at)
                        .put("avatar", e.avatarB64 ?: "")
                        .put("action", e.action ?: "")
                        .put("systemId", e.systemId ?: "")
                        .put("systemName", e.systemName ?: "")
                        .put("systemColor", e.systemColor ?: ""),
                )
            }
            file.writeText(arr.toString())
        }.onFailure { Log.w("History", "save failed: ${it.message}") }

    private fun load(): List<HistoryEvent> {
        return runCatching {
            // This return leaves load itself. Any read or parse error also yields an empty list.
            if (!file.exists()) return emptyList()
            val arr = JSONArray(file.readText())
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                HistoryEvent(
                    o.optString("id"), o.optString("peerId"), o.optString("name", "Norritix"),
                    runCatching { HistoryKind.valueOf(o.optString("kind")) }.getOrDefault(HistoryKind.CHAT),
                    o.optLong("at"),
                    o.optString("avatar").takeIf { it.isNotEmpty() },
                    o.optString("action").takeIf { it.isNotEmpty() },
                    o.optString("systemId").takeIf { it.isNotEmpty() },
                    o.optString("systemName").takeIf { it.isNotEmpty() },
                    o.optString("systemColor").takeIf { it.isNotEmpty() },
                )
            }
        }.getOrDefault(emptyList())
    }

    /** Center-crops the image to a square and scales it to a 96px JPEG, Base64 encoded; null on any failure. */
    private fun thumb96(b64: String?): String? = runCatching {
        // Null input returns null directly. Invalid Base64 throws, and the error is caught to give
        // null.
        val bytes = Base64.getDecoder().decode(b64 ?: return null)
        // ImageIO.read returns null for formats it cannot decode.
        val src = javax.imageio.ImageIO.read(bytes.inputStream()) ?: return null
        val side = minOf(src.width, src.height)
        // Center crop: 300x200 gives side 200 and offsets (50, 0).
        val cropped = src.getSubimage((src.width - side) / 2, (src.height - side) / 2, side, side)
        // JPEG carries no alpha, so the target is plain RGB.
        val out = java.awt.image.BufferedImage(96, 96, java.awt.image.BufferedImage.TYPE_INT_RGB)
        out.createGraphics().apply {
            setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            drawImage(cropped, 0, 0, 96, 96, null); dispose()
        }
        val bos = java.io.ByteArrayOutputStream()
        javax.imageio.ImageIO.write(out, "jpeg", bos)
        Base64.getEncoder().encodeToString(bos.toByteArray())
    }.getOrNull()
}
