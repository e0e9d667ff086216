package pro.norritix.shared

import java.util.Calendar
import pro.norritix.shared.SouverainsApi.GroupProfile

/** Préremplissage d'une nouvelle réunion à partir de l'une existante. */
data class MeetingPrefill(val title: String, val startMs: Long, val durationMinutes: Int, val memberIds: List<String>, val systemId: String?) {
    companion object {
        /** "Réutiliser ce créneau" : même nom, même durée, +7j calendaires. */
        fun copyOf(m: GroupProfile, memberIds: List<String>): MeetingPrefill =
            MeetingPrefill(
                title = m.name,
                startMs = Calendar.getInstance().apply {
                    // meetingStart is in epoch seconds, so it is scaled to milliseconds. A
                    // calendar +7 days keeps the same local time across a daylight-saving change.
                    // A null start counts as epoch 0.
                    timeInMillis = (m.meetingStart ?: 0L) * 1000
                    add(Calendar.DAY_OF_YEAR, 7)
                }.timeInMillis,
                durationMinutes = MeetingRules.durationMinutes(m.meetingStart ?: 0L, m.meetingEnd),
                memberIds = memberIds, systemId = m.systemId
            )
    }
}
