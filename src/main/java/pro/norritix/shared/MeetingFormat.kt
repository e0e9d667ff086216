package pro.norritix.shared

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.time.chrono.IsoChronology
import java.time.format.DateTimeFormatterBuilder
import java.time.format.FormatStyle
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Date, heure et durée lisibles dans la locale par défaut, via java.text
 * (DateFormat / SimpleDateFormat).
 */
object MeetingFormat {

    private val locale get() = Locale.getDefault()
    private fun date(ms: Long) = Date(ms)

    /** Heure courte locale (ex. "14:00" / "4:00 PM"). */
    fun shortTime(ms: Long): String =
        DateFormat.getTimeInstance(DateFormat.SHORT, locale).format(date(ms))

    /**
     * Date courte dérivée de l'ordre J/M/A court de la région (ex. "25/12"),
     * sans l'année : ordre correct selon la locale sans maintenir de modèle par pays.
     */
    fun dateNoYear(ms: Long): String {
        val pattern = try {
            val raw = DateTimeFormatterBuilder.getLocalizedDateTimePattern(
                FormatStyle.SHORT, null, IsoChronology.INSTANCE, locale
            )
            // Removes the year and its neighbouring separators, so "dd/MM/yy" becomes "dd/MM" and
            // "M/d/yy" becomes "M/d". The trim removes any spaces left at the edges.
            raw.replace(Regex("[^A-Za-z]*y+[^A-Za-z]*"), "").trim()
        } catch (_: Throwable) {
            "d/M"
        }
        // A short pattern with nothing but the year would be empty after stripping, so it falls
        // back to "d/M".
        return SimpleDateFormat(pattern.ifEmpty { "d/M" }, locale).format(date(ms))
    }

    fun shortDate(ms: Long): String =
        DateFormat.getDateInstance(DateFormat.SHORT, locale).format(date(ms))

    fun mediumDate(ms: Long): String =
        DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(date(ms))

    /** Jour de la semaine entier, par ex. "Monday". */
    fun weekday(ms: Long): String =
        SimpleDateFormat("EEEE", locale).format(date(ms))

    /** Jour de la semaine abrégé, par ex. "Mon". */
    fun shortWeekday(ms: Long): String =
        SimpleDateFormat("EEE", locale).format(date(ms))

    /** « 09:00-09:30 » ou juste « 09:00 » si aucune fin connue. */
    fun timeRange(startMs: Long, endMs: Long?): String =
        if (endMs != null && endMs > startMs) "${shortTime(startMs)}-${shortTime(endMs)}"
        else shortTime(startMs)

    /**
     * Jour d'un créneau : « Aujourd'hui » / « Demain » si proche (locale), sinon la
     * date sans l'année.
     */
    fun dayLabel(ms: Long): String {
        val today = Calendar.getInstance()
        val d = Calendar.getInstance().apply { timeInMillis = ms }
        fun sameDay(a: Calendar, b: Calendar) =
            a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
        // A single calendar day, not a 24-hour window, so 23:59 and 00:01 on the same date both
        // count as today.
        if (sameDay(today, d)) return L("Today")
        // Moves today forward in place, so the next check means tomorrow. Calendar rolls the year,
        // so Dec 31 to Jan 1 is still caught.
        today.add(Calendar.DAY_OF_YEAR, 1)
        if (sameDay(today, d)) return L("Tomorrow")
        return dateNoYear(ms)
    }

    /** « 25 juin 2026, 14:00-14:30 ». */
    fun dateTimeRange(startMs: Long, endMs: Long?): String =
        "${mediumDate(startMs)}, ${timeRange(startMs, endMs)}"

    /** « 25/12, 14:00-14:30 » (sans année). */
    fun shortDateTimeRange(startMs: Long, endMs: Long?): String =
        "${dateNoYear(startMs)}, ${timeRange(startMs, endMs)}"

    /** « Monday, 25 June 2026, 14:00-14:30 » — nom de jour complet + date localisée + horaires. */
    fun dayDateTimeRange(startMs: Long, endMs: Long?): String =
        "${weekday(startMs)}, ${mediumDate(startMs)}, ${timeRange(startMs, endMs)}"

    /** « 45 min » / « 1 h » / « 1 h 30 min ». */
    fun durationLabel(minutes: Int): String {
        // 90 gives h=1, m=30, so "1 h 30 min". 60 gives "1 h", and 0 gives "0 min".
        val h = minutes / 60
        val m = minutes % 60
        return when {
            h == 0 -> L("{0} min", m)
            m == 0 -> L("{0} h", h)
            else -> L("{0} h {1} min", h, m)
        }
    }
}
