package pro.norritix.shared

import java.util.Calendar
import kotlin.math.abs

/**
 * Règles pures des réunions — logique temporelle commune (éligibilité de la salle,
 * horloge, décompte) basée sur des horloges locales.
 */
object MeetingRules {

    enum class Phase { UPCOMING, OPEN, PAST }

    /** Durées proposées à la création (minutes), du plus court au plus long. */
    val durationsMinutes = listOf(15, 30, 45, 60, 75, 90, 105, 120)

    const val defaultDurationMinutes = 30

    /** Durée supposée d'un créneau legacy (annoncé sans horaire). */
    const val fallbackDurationSec = 15L * 60

    /** Phase d'un créneau [start, end) en epoch s. [present] = nombre de membres présents :
     *  tant qu'il est positif, la salle reste ouverte après la fin du créneau. */
    fun phase(start: Long, end: Long?, nowMs: Long = System.currentTimeMillis(), present: Int = 0): Phase {
        val now = nowMs / 1000
        // A missing end, or one not after start, means 15 minutes. Start 1000 gives effective end
        // 1900.
        val effectiveEnd = if (end != null && end > start) end else start + fallbackDurationSec
        return when {
            // The end is checked first, so while anyone is present the room stays OPEN with no
            // time limit.
            now >= effectiveEnd -> if (present > 0) Phase.OPEN else Phase.PAST
            // OPEN from 300 s before start, so start 1000 opens at now=700.
            now >= start - earlyAccessSec -> Phase.OPEN
            else -> Phase.UPCOMING
        }
    }

    /** Accès anticipé à la salle avant le début du créneau. */
    const val earlyAccessSec = 5L * 60

    /** Fenêtre du décompte affiché avant l'accès anticipé. */
    const val countdownWindowSec = 10L * 60

    /** Vrai dans la fenêtre du décompte, juste avant l'accès anticipé. */
    fun countingDown(start: Long, nowMs: Long): Boolean {
        val now = nowMs / 1000
        return now >= start - countdownWindowSec && now < start - earlyAccessSec
    }

    /** Texte du décompte jusqu'au créneau : « 4:27 » (minutes:secondes). */
    fun countdownText(start: Long, nowMs: Long): String {
        // Rounds up, so 266.2 s left shows "4:27". After start it stays at "0:00".
        val remaining = ((start * 1000 - nowMs) + 999) / 1000 // arrondi à la seconde pleine
        val sec = remaining.coerceAtLeast(0)
        return "%d:%02d".format(sec / 60, sec % 60)
    }

    /**
     * Prochain instant où l'état du créneau change — parmi {-10 min, -5 min, start, end},
     * le plus proche encore dans le futur ; null si tout est passé.
     */
    fun nextBoundaryMs(start: Long, end: Long?, nowMs: Long): Long? {
        val startMs = start * 1000
        val endMs = (end ?: (start + fallbackDurationSec)) * 1000
        val candidates = listOf(
            startMs - countdownWindowSec * 1000,
            startMs - earlyAccessSec * 1000,
            startMs,
            endMs
        )
        // Only instants strictly after now, so a boundary equal to now is skipped. After the end
        // this gives null.
        return candidates.filter { it > nowMs }.minOrNull()
    }

    /** Fréquence du heartbeat de présence en salle (ms). */
    const val presenceHeartbeatMs = 5L * 60 * 1000

    /** Durée (en minutes) du créneau, ramenée à la durée proposée la plus proche ;
     *  durée par défaut si la fin est absente ou invalide. */
    fun durationMinutes(start: Long, end: Long?): Int {
        if (end == null || end <= start) return defaultDurationMinutes
        // Truncates, then takes the nearest offered length: 50 min gives 45, and 200 min gives
        // 120.
        val minutes = ((end - start) / 60.0).toInt()
        return durationsMinutes.minByOrNull { abs(it - minutes) } ?: defaultDurationMinutes
    }

    /** Prochain créneau proposé à la création : au moins `minMinutesAhead` min dans
     *  le futur, arrondi aux 5 minutes supérieures — un point de départ, tout est réglable. */
    fun nextSlot(fromMs: Long = System.currentTimeMillis(), minMinutesAhead: Int = 15): Long {
        val cal = Calendar.getInstance()
        // From 13:43:20 with 15 min ahead, this is 13:58:20, and clearing the seconds gives 13:58.
        cal.timeInMillis = fromMs + minMinutesAhead * 60_000L
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        val minute = cal[Calendar.MINUTE]
        // 58 becomes 60, 20 stays 20, 17 becomes 20.
        val snapped = ((minute + 4) / 5) * 5 // plus petit multiple de 5 ≥ minute
        cal[Calendar.MINUTE] = 0
        // Adding instead of setting lets 60 carry into the next hour, so 13:58 becomes 14:00.
        cal.add(Calendar.MINUTE, snapped)
        return cal.timeInMillis
    }
}
