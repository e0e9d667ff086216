/*
 * Checks HistoryStore in three ordered steps. The first covers local recording with name
 * resolution, chat rows merging, sync to my other device, persistence to history.json, system
 * stamping, re-keying, removal and clearing. The second covers rows from other devices: ordered by
 * time, duplicates, unknown kinds and chat outside catch-up dropped, capped at 200. The third
 * covers the labels of HistoryEvent and HistoryKind. Only the first test starts the engine; the
 * later ones reuse that state and clear the store first.
 */
package pro.norritix.shared

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import pro.norritix.shared.HistoryKind.*
import pro.norritix.shared.TestSupport.BOB
import pro.norritix.shared.TestSupport.CAROL
import pro.norritix.shared.TestSupport.ME
import pro.norritix.shared.TestSupport.eventually

/** History rows recorded, resolved, persisted and synced; ordering, cap and dedup; labels. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class HistoryTest {
    private val rows get() = HistoryStore.events.value
    /**
     * Reads the persisted file straight from disk, so checks see what was written rather than the
     * in-memory list.
     */
    private fun saved() = JSONArray(File(DesktopPlatform.dataDir, "history.json").readText()).map { it as JSONObject }
    /**
     * Builds a row as another device would send it: historyAt is in seconds and may be fractional,
     * and text carries the peer id.
     */
    private fun remote(id: String, kind: String, peer: String, atSec: Double, catchUp: Boolean = false) =
        HistoryStore.insertRemote(JSONObject().put("historyId", id).put("historyKind", kind).put("cardPeer", peer)
            .put("historyAt", atSec).put("text", peer), catchUp)

    @Test @Order(1)
    fun `rows are recorded newest first, resolved, synced, persisted, re-keyed and cleared`() {
        TestSupport.befriend(ME, BOB)
        TestSupport.api("create_group", JSONObject().put("uuid", ME).put("name", "Team"))
        TestSupport.startEngine()
        // A second device of mine that receives the DEVICE_SYNC messages this device pushes.
        val other = Peer(ME, "other-device")
        // Waits for the default system's settings too, so rows saved later carry its name.
        eventually(what = "friends, groups and settings") {
            BOB in FriendManager.friendIds.value && GroupManager.groups.value.isNotEmpty() &&
                NorritixSystems.defaultSystem().name == "Stand-in"
        }
        // Cleared first so rows made while the engine started do not count.
        HistoryStore.clear()
        HistoryStore.record(CAROL, "", MISSED_AUDIO, at = 3_000)
        // Other sync kinds may arrive first, so messages are read until a history one. The empty
        // name passed for Carol is expected to be resolved to "Carol" in the pushed text.
        generateSequence { other.await("DEVICE_SYNC") }.first { it.optString("syncKind") == "history" }.let {
            assertEquals(listOf("history", "MISSED_AUDIO", "Carol"), listOf("syncKind", "historyKind", "text").map(it::getString))
        }
        // Explicit at values in ms fix the order of the older rows; rows recorded without at are
        // newer than all of them.
        HistoryStore.record(BOB, "Robert", AUDIO_IN, at = 1_000)
        HistoryStore.record(BOB, "Robert", VIDEO_OUT, at = 2_000)
        HistoryStore.record("group-1", "Old team", GROUP_CREATED, at = 2_000)
        HistoryStore.record("group-1", "Team", AUDIO_IN)
        HistoryStore.recordChat(BOB, "sent")
        HistoryStore.recordChat(BOB, "sent")
        HistoryStore.record(BOB, "Bob", CHAT)
        HistoryStore.markChatDelivered(BOB)
        HistoryStore.recordChat(BOB, "delivered")
        // Five rows remain, and the repeated chat records end as one CHAT row on top whose action
        // is "delivered". No row may keep "Norritix", the fallback name seen in the label test.
        eventually(what = "rows") { rows.size == 5 && rows[0].action == "delivered" && rows.all { it.name != "Norritix" } }
        assertEquals(listOf(CHAT, MISSED_AUDIO, GROUP_CREATED, VIDEO_OUT, AUDIO_IN), rows.map { it.kind })
        // shownName prefers the current friend or group name: the VIDEO_OUT row stores "Robert"
        // but shows "Bob", and group-1 shows "Team" though recorded as "Old team".
        assertEquals(listOf("Bob", "Carol", "Team", "Bob", "Bob"), rows.map(HistoryStore::shownName))
        assertEquals("Robert", rows[3].name)

        eventually(what = "saved") { saved().map { it.getString("id") } == rows.map { it.id } }
        // Saved rows carry the default system's id and name, read when they were recorded.
        assertTrue(saved().all { it.getString("systemId") == "default" && it.getString("systemName") == "Stand-in" })
        // stampSystems sets each row's color from its system; all rows belong to the default
        // system, so all get its color.
        HistoryStore.stampSystems()
        assertTrue(rows.all { it.systemColor == "#3F51B5" })

        // rekeyGroups passes every norritixId through the lambda, so only the group key changes
        // here.
        HistoryStore.rekeyGroups { if (it == "group-1") "group-1@other" else it }
        assertEquals(listOf(BOB, CAROL, "group-1@other", BOB, BOB), rows.map { it.norritixId })
        // rows[1] is Carol's missed call; removal is written to disk at once, leaving 4 saved
        // rows.
        HistoryStore.remove(setOf(rows[1].id))
        assertFalse(rows.any { it.norritixId == CAROL })
        assertEquals(4, saved().size)
        HistoryStore.clear()
        assertEquals(0, saved().size)
    }

    @Test @Order(2)
    fun `remote rows go by time, ties on top, duplicates and chat outside catch-up skipped, capped at 200`() {
        // Worked result: b (300 s), then c and a (both 100 s, c inserted later so it goes on top),
        // then g. The second "a" is dropped as a duplicate id, so a keeps 100 s. e is chat outside
        // catch-up, f is an unknown kind, and d is also expected to be absent. g at 0.5 s becomes
        // at = 500, so at is in ms.
        HistoryStore.clear()
        remote("a", "AUDIO_IN", BOB, 100.0)
        remote("b", "AUDIO_IN", CAROL, 300.0)
        remote("c", "VIDEO_IN", BOB, 100.0)
        remote("a", "VIDEO_OUT", CAROL, 500.0)
        remote("d", "AUDIO_IN", BOB, 219.0)
        remote("e", "CHAT", BOB, 700.0)
        remote("f", "NO_SUCH_KIND", BOB, 700.0)
        remote("g", "CHAT", BOB, 0.5, catchUp = true)
        eventually(what = "remote rows") { rows.map { it.id } == listOf("b", "c", "a", "g") }
        assertEquals(500L, rows.last().at)

        HistoryStore.clear()
        (0 until 205).shuffled(kotlin.random.Random(7)).forEach { remote("r$it", "MISSED_VIDEO", BOB, 1000.0 + it * 200) }
        eventually(what = "capped") { rows.size == 200 && rows.map { it.id }.toSet() == (5 until 205).map { "r$it" }.toSet() }
        assertEquals(rows.sortedByDescending { it.at }, rows)
    }

    @Test @Order(3)
    fun `labels compose the detail into the kind's text`() {
        AppLanguageStore.select(AppLanguage.EN)
        // Builds an event whose action is the detail composed into the label.
        fun ev(kind: HistoryKind, action: String?) = HistoryEvent("x", BOB, "Bob", kind, 0, null, action).label
        assertEquals("Chat", ev(CHAT, null))
        assertEquals("Chat sent", ev(CHAT, "sent"))
        // A meeting action "start|name" shows the name; with no name after the start the label
        // falls back to "Norritix".
        assertEquals("Ann invited", ev(MEETING_INVITED, "1700000000|Ann"))
        assertEquals("Norritix invited", ev(MEETING_INVITED, "1700000000"))
        assertEquals("Ann removed", ev(GROUP_MEMBER_REMOVED, "Ann"))
        assertEquals("Resent invite to Norritix", ev(GROUP_INVITE_RESENT, null))
        assertEquals("Missed group call", ev(MISSED_GROUP, "x"))
        // The part before the bar is parsed as meetingStart, even with an empty name after it.
        assertEquals(1_700_000_000L, HistoryEvent("x", BOB, "", MEETING_ENTERED, 0, null, "1700000000|").meetingStart)
        assertEquals(listOf("Entered", "Norritix invited", "Cannot attend"), listOf(GROUP_ENTERED, MEETING_INVITED, MEETING_ABSENT).map { it.label })
        // Checks the first and last kinds, in declaration order, that isGroup and isMeeting
        // select.
        assertEquals(listOf(GROUP_CREATED, GROUP_INVITE_RECEIVED), HistoryKind.entries.filter { it.isGroup }.let { listOf(it.first(), it.last()) })
        assertEquals(listOf(MEETING_CREATED, MEETING_INVITE_RECEIVED), HistoryKind.entries.filter { it.isMeeting }.let { listOf(it.first(), it.last()) })
    }
}
