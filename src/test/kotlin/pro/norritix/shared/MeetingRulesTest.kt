/*
 * Rule checks for meetings with no server involved. Phase and countdown timing are measured around
 * a start s in epoch seconds against a now in ms. Also covered: duration snapping, slot rounding,
 * calendar repeats in Paris time, series parsing, alert option choice, title-aware wording and
 * date/time formats. Helpers build local-time millis with Calendar and swap the default time zone
 * for one block.
 */
package pro.norritix.shared

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import pro.norritix.shared.MeetingRules.Phase.OPEN
import pro.norritix.shared.MeetingRules.Phase.PAST
import pro.norritix.shared.MeetingRules.Phase.UPCOMING

/** The rules meetings and their alerts rest on: phases and slots, repeats, alert options, wording templates, formats. */
class MeetingRulesTest {
    init { TestSupport.server } // data dir for the language store

    private val s = 1_000_000L // a start, epoch seconds

    /**
     * Months are 0-based as in Calendar, so at(2025, 5, 10, …) is 10 June; clear() zeroes the
     * milliseconds.
     */
    private fun at(y: Int, mo: Int, d: Int, h: Int, mi: Int, sec: Int = 0): Long =
        Calendar.getInstance().apply { clear(); set(y, mo, d, h, mi, sec) }.timeInMillis

    /**
     * The original zone is restored even when the block throws.
     */
    private fun <T> inParis(block: () -> T): T {
        val tz = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"))
        try { return block() } finally { TimeZone.setDefault(tz) }
    }

    @Test
    fun `phase opens 5 min early, ends at the end or 15 min without one, stays open while someone is present`() {
        // e is 30 min after s. Opening is at s−300 s, so 301 s before is still UPCOMING. The end
        // is exclusive, and one person present keeps it OPEN an hour later. With no end, or an end
        // equal to the start, it closes at s+900.
        val e = s + 1800
        assertEquals(UPCOMING, MeetingRules.phase(s, e, (s - 301) * 1000))
        assertEquals(OPEN, MeetingRules.phase(s, e, (s - 300) * 1000))
        assertEquals(OPEN, MeetingRules.phase(s, e, e * 1000 - 1))
        assertEquals(PAST, MeetingRules.phase(s, e, e * 1000))
        assertEquals(OPEN, MeetingRules.phase(s, e, e * 1000 + 3_600_000, present = 1))
        assertEquals(OPEN, MeetingRules.phase(s, null, (s + 899) * 1000))
        assertEquals(PAST, MeetingRules.phase(s, null, (s + 900) * 1000))
        assertEquals(PAST, MeetingRules.phase(s, s, (s + 900) * 1000))
        // meetingIsRunning starts exactly at s; a meeting with no start is OPEN at any time.
        val m = SouverainsApi.GroupProfile(1, "M", "x", meetingStart = s, meetingEnd = e)
        assertFalse(m.meetingIsRunning((s - 1) * 1000))
        assertTrue(m.meetingIsRunning(s * 1000))
        assertEquals(OPEN, m.copy(meetingStart = null).meetingPhase(0))
    }

    @Test
    fun `countdown window, rounded-up text and the next boundary`() {
        // The countdown runs from 600 s before the start up to, but not including, 300 s before,
        // when the meeting opens.
        assertFalse(MeetingRules.countingDown(s, (s - 601) * 1000))
        assertTrue(MeetingRules.countingDown(s, (s - 600) * 1000))
        assertTrue(MeetingRules.countingDown(s, (s - 301) * 1000))
        assertFalse(MeetingRules.countingDown(s, (s - 300) * 1000))
        // Remaining time rounds up to whole seconds: 266.2 s gives 267 s, shown as "4:27"; after
        // the start it shows "0:00".
        assertEquals("4:27", MeetingRules.countdownText(s, s * 1000 - 266_200))
        assertEquals("1:00", MeetingRules.countdownText(s, s * 1000 - 60_000))
        assertEquals("0:00", MeetingRules.countdownText(s, s * 1000 + 5_000))
        // The next boundary is the first still ahead of opening, start and end (s+900 without an
        // end); after the end there is none.
        assertEquals((s - 300) * 1000, MeetingRules.nextBoundaryMs(s, s + 1800, (s - 600) * 1000))
        assertEquals(s * 1000, MeetingRules.nextBoundaryMs(s, s + 1800, s * 1000 - 1))
        assertEquals((s + 900) * 1000, MeetingRules.nextBoundaryMs(s, null, s * 1000))
        assertNull(MeetingRules.nextBoundaryMs(s, s + 1800, (s + 1800) * 1000))
    }

    @Test
    fun `duration snaps to the offered lengths, next slot rounds up to 5 minutes`() {
        // With no end or zero length the result is 30. Otherwise whole minutes snap to the nearest
        // offered length: 52 is 7 from 45 and 8 from 60, giving 45; 53 gives 60; 200 gives 120.
        assertEquals(30, MeetingRules.durationMinutes(s, null))
        assertEquals(30, MeetingRules.durationMinutes(s, s))
        assertEquals(45, MeetingRules.durationMinutes(s, s + 52 * 60 + 40)) // 52.7 min truncates to 52
        assertEquals(60, MeetingRules.durationMinutes(s, s + 53 * 60))
        assertEquals(120, MeetingRules.durationMinutes(s, s + 200 * 60))
        // The cases match adding 15 minutes and rounding up to 5: 13:43:20 gives 13:58:20 then
        // 14:00, 13:40 gives exactly 13:55, and 23:56 gives 00:11 then 00:15 on the next year's
        // first day.
        assertEquals(at(2025, 5, 10, 14, 0), MeetingRules.nextSlot(at(2025, 5, 10, 13, 43, 20)))
        assertEquals(at(2025, 5, 10, 13, 55), MeetingRules.nextSlot(at(2025, 5, 10, 13, 40)))
        assertEquals(at(2026, 0, 1, 0, 15), MeetingRules.nextSlot(at(2025, 11, 31, 23, 56)))
    }

    @Test
    fun `repeats are calendar steps from the start, prefill reuses the slot a week later`() = inParis {
        val jan31 = at(2025, 0, 31, 10, 0)
        // Each monthly step counts from the original date and clamps to the month's length: Jan
        // 31, Feb 28, then Mar 31, not Mar 28.
        assertEquals(listOf(jan31, at(2025, 1, 28, 10, 0), at(2025, 2, 31, 10, 0)), MeetingRepeat.MONTHLY.occurrences(jan31, 3))
        // Across the spring DST change: same wall time the next day, 23 h later.
        val sat = at(2025, 2, 29, 10, 0)
        assertEquals(listOf(sat, at(2025, 2, 30, 10, 0)), MeetingRepeat.DAILY.occurrences(sat, 2))
        assertEquals(listOf(sat, at(2025, 3, 5, 10, 0)), MeetingRepeat.WEEKLY.occurrences(sat, 2))
        // A count of 0 still yields the start itself, and ONCE ignores the count.
        assertEquals(listOf(sat), MeetingRepeat.WEEKLY.occurrences(sat, 0))
        assertEquals(listOf(sat), MeetingRepeat.ONCE.occurrences(sat, 5))
        // 50 minutes snap to 45. The prefill moves to the same wall time a week later and keeps
        // title, systemId and the given members.
        val m = SouverainsApi.GroupProfile(4, "Sync", "x", systemId = "sys", meetingStart = sat / 1000, meetingEnd = sat / 1000 + 50 * 60)
        assertEquals(MeetingPrefill("Sync", at(2025, 3, 5, 10, 0), 45, listOf("b"), "sys"), MeetingPrefill.copyOf(m, listOf("b")))
    }

    @Test
    fun `series info keeps positive ids and needs a repeat and a count`() {
        fun sig(ids: JSONArray, repeat: String, count: Int) = MeetingSeriesInfo.fromSignal(JSONObject()
            .put("meetingSeries", ids).put("meetingRepeat", repeat).put("meetingRepeatCount", count))
        // Zero and non-number entries are dropped from the ids; no positive id, a blank repeat or
        // a zero count gives null.
        assertEquals(MeetingSeriesInfo("weekly", 2, listOf(3, 7)), sig(JSONArray().put(3).put(0).put("x").put(7), "weekly", 2))
        assertNull(sig(JSONArray().put(0), "weekly", 2))
        assertNull(sig(JSONArray().put(3), "", 2))
        assertNull(sig(JSONArray().put(3), "daily", 0))
        val info = MeetingSeriesInfo("daily", 3, listOf(5, 6))
        assertEquals(info, MeetingSeriesInfo.fromJson(info.toJson()))
    }

    @Test
    fun `alert option is the nearest offer, first on a tie, and a set lists its offsets once, earliest first`() {
        // The nearest offer wins: 3 is 2 from 5 and 3 from 0, giving MIN5. 45 is 15 from both 30
        // and 60, and the tie goes to the first, MIN30. Values outside the offers clamp to AT_TIME
        // or HOUR2.
        assertEquals(MeetingAlertOption.NONE, MeetingAlertOption.of(null))
        assertEquals(MeetingAlertOption.AT_TIME, MeetingAlertOption.of(-5))
        assertEquals(MeetingAlertOption.AT_TIME, MeetingAlertOption.of(2))
        assertEquals(MeetingAlertOption.MIN5, MeetingAlertOption.of(3))
        assertEquals(MeetingAlertOption.MIN15, MeetingAlertOption.of(20))
        assertEquals(MeetingAlertOption.MIN30, MeetingAlertOption.of(45))
        assertEquals(MeetingAlertOption.HOUR2, MeetingAlertOption.of(500))
        // Offsets are listed largest first, which is the earliest alert, and equal values appear
        // once; a second alert of 0 still counts as set.
        assertEquals(listOf(30, 10), MeetingAlertSet(10, 30).offsets)
        assertEquals(listOf(15), MeetingAlertSet(15, 15).offsets)
        assertTrue(MeetingAlertSet().isEmpty)
        assertFalse(MeetingAlertSet(second = 0).isEmpty)
    }

    @Test
    fun `wording drops the extra 'meeting' only when the title already ends with the word`() {
        // The title names a meeting when its last whole word, after trimming and ignoring case, is
        // "meeting"; "meetings" and "Teammeeting" do not count.
        assertTrue(MeetingText.titleNamesMeeting("Meeting"))
        assertTrue(MeetingText.titleNamesMeeting("  Team MEETING "))
        assertFalse(MeetingText.titleNamesMeeting("meetings"))
        assertFalse(MeetingText.titleNamesMeeting("Meeting notes"))
        assertFalse(MeetingText.titleNamesMeeting("Teammeeting"))
        // When the title names a meeting it is used as is ("the Team meeting"); otherwise the word
        // is placed before it ("the meeting Standup").
        assertEquals("The Team meeting has been cancelled", MeetingText.cancelled("Team meeting"))
        assertEquals("The meeting Standup has been cancelled", MeetingText.cancelled("Standup"))
        assertEquals("Ann invites you to the Standup meeting at 9", MeetingText.invite("Ann", "Standup", "9"))
        assertEquals("Ann invites you to the Team meeting at 9", MeetingText.invite("Ann", "Team meeting", "9"))
        assertEquals("Ann renamed the meeting to Standup", MeetingText.renamed("Ann", "Standup"))
    }

    @Test
    fun `formats - durations, ranges only with a later end, dates without year, today and tomorrow by calendar day`() {
        assertEquals(listOf("0 min", "45 min", "1 h", "1 h 30 min", "2 h"), listOf(0, 45, 60, 90, 120).map(MeetingFormat::durationLabel))
        val t = at(2025, 11, 25, 14, 0)
        // A range is shown only when the end is later; a null or equal end gives the start time
        // alone.
        assertEquals(MeetingFormat.shortTime(t), MeetingFormat.timeRange(t, t))
        assertEquals(MeetingFormat.shortTime(t), MeetingFormat.timeRange(t, null))
        assertEquals("${MeetingFormat.shortTime(t)}-${MeetingFormat.shortTime(t + 1_800_000)}", MeetingFormat.timeRange(t, t + 1_800_000))
        val loc = Locale.getDefault()
        try {
            // The day and month order and separator follow the default locale.
            Locale.setDefault(Locale.US); assertEquals("12/25", MeetingFormat.dateNoYear(t))
            Locale.setDefault(Locale.GERMANY); assertEquals("25.12", MeetingFormat.dateNoYear(t))
            Locale.setDefault(Locale.forLanguageTag("sv-SE")); assertEquals("12-25", MeetingFormat.dateNoYear(t))
        } finally { Locale.setDefault(loc) }
        // Builds a time a given number of calendar days from today at h:mi. The cases sit just
        // before and just after midnight, so the label goes by calendar day rather than by 24-hour
        // distance; beyond tomorrow it falls back to dateNoYear.
        fun today(days: Int, h: Int, mi: Int) = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, days); set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, mi)
        }.timeInMillis
        assertEquals("Today", MeetingFormat.dayLabel(today(0, 23, 59)))
        assertEquals("Tomorrow", MeetingFormat.dayLabel(today(1, 0, 1)))
        assertEquals(MeetingFormat.dateNoYear(today(2, 0, 1)), MeetingFormat.dayLabel(today(2, 0, 1)))
    }
}
