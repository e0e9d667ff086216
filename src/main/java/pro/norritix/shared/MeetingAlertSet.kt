package pro.norritix.shared

/**
 * The reminder ("alarm") offsets (minutes before a meeting's scheduled start) attached to one meeting.
 * A meeting carries at most two alarms, [first] and [second].
 *
 * Null slots are empty; [offsets] yields only the configured ones.
 */
data class MeetingAlertSet(val first: Int? = null, val second: Int? = null) {
    /** Both alarms empty. */
    val isEmpty: Boolean get() = first == null && second == null
    /** The configured offsets, deduped, largest (earliest alarm) first. */
    val offsets: List<Int> get() = listOfNotNull(first, second).distinct().sortedDescending()
}
