package pro.norritix.shared

import java.util.Calendar

/** Récurrence d'une réunion programmée. */
enum class MeetingRepeat {
    ONCE, DAILY, WEEKLY, MONTHLY;

    val label: String get() = when (this) {
        ONCE -> L("Once")
        DAILY -> L("Daily")
        WEEKLY -> L("Weekly")
        MONTHLY -> L("Monthly")
    }

    /** Identifiant transmis ; null pour une réunion unique. */
    val wireName: String? get() = when (this) {
        ONCE -> null
        DAILY -> "daily"; WEEKLY -> "weekly"; MONTHLY -> "monthly"
    }

    /**
     * Instants des occurrences (jusqu'à [count]), à partir de [startMs] — calendaires
     * (Calendar), pas un +24h*k fixe, pour que « même heure le lendemain » reste vrai à
     * travers un changement d'heure d'été.
     */
    fun occurrences(startMs: Long, count: Int): List<Long> {
        val (field, step) = when (this) {
            DAILY -> Calendar.DAY_OF_YEAR to 1
            WEEKLY -> Calendar.DAY_OF_YEAR to 7
            MONTHLY -> Calendar.MONTH to 1
            ONCE -> return listOf(startMs)
        }
        // A count below 1 still yields the start alone. The count is not clamped to countRange
        // here.
        return (0 until maxOf(1, count)).map { i ->
            Calendar.getInstance().apply {
                // Each occurrence is offset from the start, not the previous one, so a monthly
                // series on Jan 31 gives Feb 28/29 then Mar 31 with no drift.
                timeInMillis = startMs; add(field, i * step)
            }.timeInMillis
        }
    }

    companion object {
        val countRange = 2..30
        const val defaultCount = 10
    }
}
