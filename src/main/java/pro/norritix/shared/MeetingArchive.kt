package pro.norritix.shared

/**
 * Records cancelled and past meetings as [HistoryStore] rows, each exactly once per key.
 */
object MeetingArchive {
    private val past by lazy { Prefs("meetingPast") }
    private val cancelled by lazy { Prefs("meetingCancelled") }

    /** Record every inactive meeting in [groups] as cancelled. Idempotent per key. */
    fun recordCancelled(groups: List<SouverainsApi.GroupProfile>) {
        // Keys already marked are skipped, so repeated calls add no second history row.
        groups.filter { it.isMeeting && !it.meetingActive && !cancelled.getBoolean(it.key, false) }
            .forEach { m ->
                cancelled.put(m.key, true)
                HistoryStore.record(m.key, m.name, HistoryKind.MEETING_CANCELLED, m.meetingStart?.toString())
            }
    }

    /** Record newly-ended meetings as past. Idempotent per key; end times are clamped to now. */
    fun recordPast(groups: List<SouverainsApi.GroupProfile>, nowMs: Long = System.currentTimeMillis()) {
        groups.filter {
            // The past marker stops a meeting from being recorded again on every later call.
            it.isMeeting && it.meetingPhase(nowMs) == MeetingRules.Phase.PAST &&
                !past.getBoolean(it.key, false)
        }.forEach { m ->
            past.put(m.key, true)
            // Meeting times are in seconds, so they are scaled to milliseconds. The end falls back
            // to the start, then to now.
            val endMs = ((m.meetingEnd ?: m.meetingStart)?.times(1000L)) ?: nowMs
            HistoryStore.record(
                m.key, m.name, HistoryKind.MEETING_PAST, m.meetingStart?.toString(),
                at = endMs.coerceAtMost(nowMs),
            )
        }
    }

    /** Rewrite the archive markers' keys with [rekey], moving each changed key to its new name. */
    fun rekey(rekey: (String) -> String) {
        for (prefs in listOf(past, cancelled)) {
            // The whole rename map is built before any write. Keys that rekey leaves unchanged are
            // not touched.
            val moved = prefs.keys().associateWith(rekey).filter { it.key != it.value }
            for ((old, new) in moved) {
                prefs.remove(old)
                prefs.put(new, true)
            }
        }
    }
}
