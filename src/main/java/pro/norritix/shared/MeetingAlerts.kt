package pro.norritix.shared

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local reminders before meetings.
 *
 * Alerts are kept per group key, stored locally, pushed to the server and
 * shared with the user's other devices. The planned schedule is recomputed
 * every time the group list changes.
 */
object MeetingAlerts {

    private const val TAG = "MeetingAlerts"
    private val prefs by lazy { Prefs("norritix.meetingAlerts") }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** group key → alerts for that meeting. An absent key means no alerts. */
    val alerts = MutableStateFlow(decode(prefs.getString("alerts")))

    /** Keys changed locally and not yet confirmed by the server. */
    private var pending = prefs.getString("pending")
        .split("\n").filter { it.isNotBlank() }.toSet()
    /**
     * Held in memory only, so after a restart a pending key can be resent once more.
     */
    private val retried = HashSet<String>()

    private var planJob: Job? = null

    /** Ids of alerts already fired (in memory only). */
    private val fired = HashSet<String>()

    private var started = false

    // ── Public read ──────────────────────────────────────────────────────────

    /** Alerts set for this meeting, or an empty set. */
    fun alertsFor(key: String): MeetingAlertSet = alerts.value[key] ?: MeetingAlertSet()

    fun hasAlerts(key: String): Boolean = !(alerts.value[key]?.isEmpty ?: true)

    /** The last non-empty set chosen. */
    val lastUsed: MeetingAlertSet
        get() = decode(prefs.getString("lastUsed"))["last"] ?: MeetingAlertSet()

    // ── Mutations ────────────────────────────────────────────────────────────

    /** Follows the group list and replans the alerts on every change. */
    @Synchronized
    fun start() {
        // Keeps a single collector however often start is called.
        if (started) return
        started = true
        scope.launch {
            GroupManager.groups.collect { reschedule(it) }
        }
    }

    /**
     * Set the meeting alerts.
     *
     * Local first, server second without blocking.
     */
    @Synchronized
    fun set(key: String, set: MeetingAlertSet) {
        if (key.isEmpty()) return
        if (!set.isEmpty) prefs.put("lastUsed", encode(mapOf("last" to set)))
        // lastUsed is updated even when the value is unchanged. Only the send and sync are
        // skipped.
        if (alertsFor(key) == set) return
        // stays pending until the server confirms it
        store(key, set); pending = pending + key; save()
        Log.i(
            TAG,
            "$key → ${set.first ?: "-"} / ${set.second ?: "-"} min before",
        )
        send(key, set)
        DeviceSync.sendMeetingAlerts(key, set)
        reschedule(GroupManager.groups.value)
    }

    /**
     * A device of mine did that, I adopt the value, and I erase my queue.
     */
    @Synchronized
    fun applyRemote(key: String, set: MeetingAlertSet) {
        if (key.isEmpty()) return
        // The other device's value replaces any local change still waiting for the server.
        pending = pending - key
        store(key, set)
        save()
        Log.i(TAG, "synced from sibling $key")
        reschedule(GroupManager.groups.value)
    }

    /**
     * Another device of mine silenced the alert, so silence it on this one too.
     */
    fun applyRemoteSilence() {
        Log.i(TAG, "silenced by my other device")
        MeetingAlertNotifier.silence?.invoke()
    }

    /**
     * Fetched values from the API, except the pending ones which have not
     * been confirmed by the server yet.
     *
     * For a pending key, the request is sent again once.
     */
    @Synchronized
    fun adopt(fetched: Map<String, MeetingAlertSet>) {
        var changed = false
        for ((key, value) in fetched) {
            // The server may still hold an older value for a pending key, so the local value is
            // kept.
            if (key in pending) {
                // resend at most once per key
                if (retried.add(key)) send(key, alertsFor(key))
                continue
            }
            if (alertsFor(key) != value) { store(key, value); changed = true }
        }
        if (changed) { save(); reschedule(GroupManager.groups.value) }
    }

    private fun store(key: String, value: MeetingAlertSet) {
        // An empty set removes the key, so an absent key always means no alerts.
        alerts.value =
            if (value.isEmpty) alerts.value - key else alerts.value + (key to value)
    }

    /**
     * Push the alerts to the server.
     * Returns immediately.
     */
    private fun send(key: String, value: MeetingAlertSet) {
        val gid = ChatManager.groupIdFrom(key) ?: return
        scope.launch {
            val system =
                NorritixSystems.byId(ChatManager.groupSystemIdFrom(key))
                    ?.takeIf { !it.isDefault }
            val souid = system?.norritixId ?: Identity.norritixId()
            // Without an identity nothing is sent, and the key stays pending.
            if (souid.isEmpty()) return@launch
            val res = SouverainsApi.setMeetingAlerts(souid, gid, value, system)
            Log.i(TAG, "server $key → ${res.isSuccess} ${res.exceptionOrNull()?.message.orEmpty()}")
            // Runs off the caller's thread, so it locks before touching pending. A newer set() may
            // have replaced the value meanwhile, and then the key stays pending.
            if (res.isSuccess) synchronized(this@MeetingAlerts) {
                // drop the queue only if no newer value has just overridden this one
                if (alertsFor(key) == value) { pending = pending - key; save() }
            }
        }
    }

    // ── Persistence ──────────────────────────────────────────────────────────

    private fun save() {
        prefs.put("alerts", encode(alerts.value))
        // Keys are joined by newlines and blank lines are dropped on reading.
        prefs.put("pending", pending.joinToString("\n"))
    }

    private fun encode(map: Map<String, MeetingAlertSet>): String {
        val obj = JSONObject()
        for ((k, s) in map) {
            obj.put(k, JSONArray()
                .put(s.first ?: JSONObject.NULL)
                .put(s.second ?: JSONObject.NULL))
        }
        return obj.toString()
    }

    private fun decode(raw: String?): Map<String, MeetingAlertSet> {
        if (raw.isNullOrEmpty()) return emptyMap()
        // A string that does not parse yields no alerts.
        val obj = runCatching { JSONObject(raw) }.getOrNull() ?: return emptyMap()
        val out = HashMap<String, MeetingAlertSet>()
        for (k in obj.keys()) {
            val a = obj.optJSONArray(k) ?: continue
            out[k] = MeetingAlertSet(
                first = if (a.isNull(0)) null else a.optInt(0),
                second = if (a.isNull(1)) null else a.optInt(1),
            )
        }
        return out
    }

    /**
     * Recompute the planned alerts, debounced by 500 ms.
     */
    @Synchronized
    fun reschedule(groups: List<SouverainsApi.GroupProfile>) {
        // Cancelling also stops the previous plan while it sleeps, so only the newest plan fires
        // anything.
        planJob?.cancel()
        planJob = scope.launch {
            delay(500)
            plan(groups)
        }
    }

    private data class Planned(
        val id: String, val fireMs: Long, val title: String, val minutes: Int,
    )

    private suspend fun plan(groups: List<SouverainsApi.GroupProfile>) {
        val now = System.currentTimeMillis()
        val planned = ArrayList<Planned>()
        for (g in groups) {
            if (!g.isMeeting || !g.meetingActive || g.meetingAbsent) continue
            val start = g.meetingStart ?: continue
            val sets = alerts.value[g.key] ?: continue
            if (sets.isEmpty) continue
            for (min in sets.offsets) {
                // Meeting start is in seconds and the offset in minutes. For example, start 3600
                // with a 10-minute offset fires at 3_600_000 − 600_000 = 3_000_000 ms.
                val fire = start * 1000 - min * 60_000L
                // Alerts already due, or due within the next second, are not planned.
                if (fire <= now + 1_000) continue
                planned.add(Planned("${g.key}-$min-$fire", fire, g.name.ifEmpty { L("Meeting") }, min))
            }
        }
        /**
         * Alerts fire one after another, so they must be in time order.
         */
        planned.sortBy { it.fireMs }
        if (planned.isNotEmpty()) Log.i(
            TAG, "${planned.size} alert(s) planned, first in ${(planned.first().fireMs - now) / 1000} s",
        )
        for (p in planned) {
            // sleep in chunks of at most a minute until the alert is due
            var now = System.currentTimeMillis()
            while (p.fireMs - now > 0) {
                // Waits at most a minute per step and rereads the wall clock, so a clock change is
                // noticed within a minute.
                delay(minOf(p.fireMs - now, 60_000))
                now = System.currentTimeMillis()
            }
            // Skip alerts more than five minutes late
            if (System.currentTimeMillis() - p.fireMs > 300_000) continue
            // Replanning can produce the same id again. This set stops an alert from firing twice,
            // and a moved start time gives a new id.
            if (!fired.add(p.id)) continue
            val body = if (p.minutes == 0) L("{0} starts now", p.title)
            else L("{0} starts in {1}", p.title, MeetingFormat.durationLabel(p.minutes))
            Log.i(TAG, "fired ${p.id}")
            MeetingAlertNotifier.fire?.invoke(p.id, body)
        }
    }
}
