package pro.norritix.shared

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Multi-device sync: actions of the SAME account that are replicated across
 * its devices through `DEVICE_SYNC` signals addressed to the account's own
 * Norritix id.
 */
object DeviceSync {

    /**
     * The signal is addressed to this account's own id so it reaches the account's other devices.
     * Without an id nothing is sent, and the call fails silently.
     */
    fun send(kind: String) {
        val me = Identity.norritixId()
        if (me.isEmpty()) return
        SignalingClient.send(
            "DEVICE_SYNC", me,
            JSONObject().put("syncKind", kind).put("msgId", UUID.randomUUID().toString()),
        )
    }

    fun sendMute(key: String, muted: Boolean) {
        val me = Identity.norritixId()
        if (me.isEmpty() || key.isEmpty()) return
        SignalingClient.send(
            "DEVICE_SYNC", me,
            JSONObject().put("syncKind", "mute")
                .put("msgId", UUID.randomUUID().toString())
                .put("cardPeer", key).put("muted", muted),
        )
    }

    /**
     * A missing alert is sent as JSON null rather than left out. handle reads it back with isNull,
     * so it stays null.
     */
    fun sendMeetingAlerts(key: String, alerts: MeetingAlertSet) {
        val me = Identity.norritixId()
        if (me.isEmpty() || key.isEmpty()) return
        SignalingClient.send(
            "DEVICE_SYNC", me,
            JSONObject().put("syncKind", "meetingAlerts")
                .put("msgId", UUID.randomUUID().toString())
                .put("cardPeer", key)
                .put("alert1", alerts.first ?: JSONObject.NULL)
                .put("alert2", alerts.second ?: JSONObject.NULL),
        )
    }

    /**
     * Sends one history entry to this account's other devices. Chat entries
     * are only sent with a sync kind other than `history` (e.g. catch-up).
     */
    fun sendHistory(ev: HistoryEvent, syncKind: String = "history") {
        val me = Identity.norritixId()
        if (me.isEmpty()) return
        // Under the plain "history" kind, chat entries are never sent. They only travel through
        // the catch-up path below, which uses another sync kind.
        if (ev.kind == HistoryKind.CHAT && syncKind == "history") return
        // historyAt is in seconds as a fraction. For example, at = 1500 ms is sent as 1.5.
        val payload = JSONObject().put("syncKind", syncKind)
            .put("msgId", UUID.randomUUID().toString())
            .put("historyId", ev.id).put("historyKind", ev.kind.name)
            .put("cardPeer", ev.norritixId).put("text", ev.name)
            .put("historyAt", ev.at / 1000.0) // seconds
        ev.action?.let { payload.put("historyAction", it) }
        ev.avatarB64?.let { payload.put("imageData", it) }
        SignalingClient.send("DEVICE_SYNC", me, payload)
    }

    fun handle(json: JSONObject) {
        // A missing or unknown syncKind reads as a string that matches no branch, so the signal is
        // ignored.
        when (json.optString("syncKind")) {
            "groups" -> GroupManager.load()
            "friends" -> FriendManager.refresh()
            "profile" -> refreshProfileFromBackend()
            "mute" -> json.optString("cardPeer").takeIf { it.isNotEmpty() }
                ?.let { ContactMute.applyRemote(it, json.optBoolean("muted")) }
            "meetingAlerts" -> json.optString("cardPeer").takeIf { it.isNotEmpty() }
                ?.let {
                    // The isNull checks are needed because optInt turns JSON null into 0. Without
                    // them, "no alert" would become an alert of 0.
                    MeetingAlerts.applyRemote(
                        it,
                        MeetingAlertSet(
                            if (json.isNull("alert1")) null else json.optInt("alert1"),
                            if (json.isNull("alert2")) null else json.optInt("alert2"),
                        ),
                    )
                }
            "meetingAlertsSilence" -> {
                // Ignore silence signals older than 90 seconds
                val ts = if (json.has("ts")) json.optDouble("ts") else null
                // The timestamp is in seconds. With now = 1000.0 and ts = 905, the age is 95, so
                // the signal is dropped. A missing ts, or a ts in the future, is always applied.
                if (ts == null || System.currentTimeMillis() / 1000.0 - ts <= 90)
                    MeetingAlerts.applyRemoteSilence()
            }
            "history" -> HistoryStore.insertRemote(json)
            "historyCatchUp" -> HistoryStore.insertRemote(json, catchUp = true)
            // Another device of this account asks for our full history.
            "historyRequest" -> sendHistoryCatchUp()
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Bumped after each attempt to refresh this device's own profile from
     * the backend, so the UI can re-render it.
     */
    val profileVersion = MutableStateFlow(0)

    /** Refresh this device's own identity from the backend. */
    private fun refreshProfileFromBackend() {
        val me = Identity.norritixId()
        if (me.isEmpty()) return
        // The refresh runs on IO so handle returns at once. SupervisorJob keeps one failed refresh
        // from cancelling later ones.
        scope.launch {
            // Small delay before fetching the updated profile.
            delay(2000)
            SouverainsApi.getNorritix(me, callerId = me).onSuccess { profile ->
                if (profile.name.isNotEmpty()) Identity.saveName(profile.name)
                Identity.saveAboutMe(profile.aboutMe)
                Identity.saveImageBase64(profile.imageBase64?.takeIf { it.isNotEmpty() })
            }
            // This runs outside onSuccess, so the version is bumped even when the fetch fails.
            profileVersion.value += 1
        }
    }

    /**
     * Sends every local history entry to this account's other devices, with
     * the dedicated `historyCatchUp` sync kind.
     */
    private fun sendHistoryCatchUp() {
        HistoryStore.ensureLoaded()
        val entries = HistoryStore.events.value
        Log.i("DeviceSync", "📜 History: catch-up — sending ${entries.size} entries to my other devices")
        // Each entry goes out as its own signal. Chat entries are included because the kind is not
        // "history".
        entries.forEach { sendHistory(it, syncKind = "historyCatchUp") }
    }

    // ---- History catch-up (one-time, per device) ----

    private val prefs: Prefs by lazy { Prefs("deviceSync") }
    private const val CATCH_UP_DONE = "historyCatchUpDone"

    /**
     * Forget that a catch-up was already requested, so the next connection
     * requests it again.
     */
    fun resetHistoryCatchUp() {
        prefs.put(CATCH_UP_DONE, false)
    }

    /** Requests history from this account's other devices, once per device. */
    fun onDefaultSocketOpen() {
        if (prefs.getBoolean(CATCH_UP_DONE, false)) return
        val me = Identity.norritixId()
        if (me.isEmpty()) return
        val sent = SignalingClient.send(
            "DEVICE_SYNC", me,
            JSONObject().put("syncKind", "historyRequest")
                .put("msgId", UUID.randomUUID().toString()),
        )
        // The flag is set only when the send succeeds. A failed request is retried on the next
        // socket open.
        if (sent) {
            prefs.put(CATCH_UP_DONE, true)
            Log.i("DeviceSync", "📜 History: catch-up requested from my other devices")
        }
    }
}
