package pro.norritix.shared

/** The reminder choices for a meeting, expressed as minutes-before-start. */
enum class MeetingAlertOption(val minutes: Int?) {
    /**
     * Declaration order matters: of() picks the first entry on a tie.
     */
    NONE(null), AT_TIME(0), MIN5(5), MIN10(10), MIN15(15), MIN30(30), HOUR1(60), HOUR2(120);

    /** Localized display label for this reminder choice. */
    val label: String get() = when (this) {
        NONE    -> L("None")
        AT_TIME -> L("At time of meeting")
        MIN5    -> L("5 minutes before")
        MIN10   -> L("10 minutes before")
        MIN15   -> L("15 minutes before")
        MIN30   -> L("30 minutes before")
        HOUR1   -> L("1 hour before")
        HOUR2   -> L("2 hours before")
    }
    /**
     * Example: of(20) gives MIN15, and of(45) ties MIN30 and HOUR1 at 15 and gives MIN30. Negative
     * offsets give AT_TIME.
     */
    companion object {
        /** The option whose minutes-before is closest to a stored offset (null → NONE). */
        fun of(minutes: Int?): MeetingAlertOption =
            if (minutes == null) NONE
            else entries.filter { it.minutes != null }.minByOrNull { kotlin.math.abs(it.minutes!! - minutes) } ?: NONE
    }
}
