/*
 * Tests DeviceSync between the engine and a second Peer that connects as ME under "other-device",
 * acting as my other device. sync(kind) reads the next DEVICE_SYNC frame and asserts its syncKind,
 * so the engine's outgoing syncs must be read back in the exact order they were sent. fromOther
 * sends a sync into the engine. The lazy other starts the engine once and drains frames up to a
 * marker, which leaves both tests reading from a known point.
 */
package pro.norritix.shared

import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import pro.norritix.shared.TestSupport.BOB
import pro.norritix.shared.TestSupport.CAROL
import pro.norritix.shared.TestSupport.ME
import pro.norritix.shared.TestSupport.eventually

/** Device sync with my other device, and contact mute following it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class DeviceSyncTest {
    companion object {
        /** My other device; a catch-up request sent at start may or may not reach it, so skip up to a marker. */
        val other by lazy {
            TestSupport.startEngine()
            // Sends a "groups" sync as a marker and discards frames until it arrives, so no
            // leftover startup frame reaches sync().
            Peer(ME, "other-device").also { p -> DeviceSync.send("groups"); while (p.await("DEVICE_SYNC").optString("syncKind") != "groups") Unit }
        }
    }

    private fun sync(kind: String) = other.await("DEVICE_SYNC").also { assertEquals(kind, it.optString("syncKind")) }
    /**
     * put changes body and returns it, so the syncKind goes out within the same frame.
     */
    private fun fromOther(kind: String, body: JSONObject = JSONObject()) = other.send("DEVICE_SYNC", ME, body.put("syncKind", kind))

    @Test @Order(1)
    fun `each kind reaches my other device and is applied from it, history catch-up asked once and answered`() {
        other
        DeviceSync.sendMeetingAlerts("group-9", MeetingAlertSet(15, null))
        // A null alert is sent as JSON null, not left out.
        sync("meetingAlerts").let { assertEquals(15, it.getInt("alert1")); assertTrue(it.isNull("alert2")) }
        fromOther("meetingAlerts", JSONObject().put("cardPeer", "group-9").put("alert1", JSONObject.NULL).put("alert2", 30))
        eventually(what = "alerts applied") { MeetingAlerts.alertsFor("group-9") == MeetingAlertSet(null, 30) }

        var silenced = 0
        MeetingAlertNotifier.silence = { silenced++ }
        // A silence whose ts is 95 s old is handled directly and dropped as stale. The fromOther
        // silence below, which has no ts, is applied.
        DeviceSync.handle(JSONObject().put("syncKind", "meetingAlertsSilence").put("ts", System.currentTimeMillis() / 1000.0 - 95))
        assertEquals(0, silenced, "stale silence dropped")
        fromOther("meetingAlertsSilence")
        eventually(what = "silence applied") { silenced == 1 }

        DeviceSync.sendHistory(HistoryEvent("c1", BOB, "Bob", HistoryKind.CHAT, 1000, null))
        DeviceSync.sendHistory(HistoryEvent("a1", BOB, "Bob", HistoryKind.AUDIO_IN, 1500, null, action = "x"))
        // Only one history frame arrives, and it is a1, so the CHAT event c1 is not synced.
        // historyAt is in seconds: 1500 becomes "1.5".
        sync("history").let { assertEquals(listOf("a1", "AUDIO_IN", "1.5", "x"), listOf("historyId", "historyKind", "historyAt", "historyAction").map { k -> it.get(k).toString() }) }

        DeviceSync.resetHistoryCatchUp()
        DeviceSync.onDefaultSocketOpen()
        DeviceSync.onDefaultSocketOpen()
        // Two socket opens after the reset give just one historyRequest; the friends frame read
        // next shows that no second request came in between.
        sync("historyRequest")
        DeviceSync.send("friends")
        sync("friends")

        val now = System.currentTimeMillis() / 1000.0
        fromOther("history", JSONObject().put("historyId", "h1").put("historyKind", "MISSED_AUDIO").put("cardPeer", CAROL).put("historyAt", now))
        fromOther("historyCatchUp", JSONObject().put("historyId", "h2").put("historyKind", "CHAT").put("cardPeer", CAROL).put("historyAt", now))
        eventually(what = "history applied") { HistoryStore.events.value.map { it.id }.containsAll(listOf("h1", "h2")) }
        fromOther("historyRequest")
        // Reads one historyCatchUp frame per stored event, then compares the id sets.
        val sent = HistoryStore.events.value.map { it.id }.map { sync("historyCatchUp").optString("historyId") }
        assertEquals(HistoryStore.events.value.map { it.id }.toSet(), sent.toSet())
    }

    @Test @Order(2)
    fun `a muted contact rings silently, the mute persists and follows my devices`() {
        other
        ContactMute.set(BOB, true)
        sync("mute").let { assertEquals(BOB, it.optString("cardPeer")); assertTrue(it.getBoolean("muted")) }
        assertTrue(ContactMute.isMuted(BOB))

        val rings = CopyOnWriteArrayList<Boolean>()
        CallSounds.ring = { rings += it }
        val carol = Peer(CAROL)
        // Rings CAROL's call in and cancels it, returning true if any recorded ring got true.
        fun ring(): Boolean {
            rings.clear()
            carol.send("CALL_REQUEST", ME, JSONObject().put("video", false))
            eventually(what = "incoming call") { CallManager.incoming.value?.norritixId == CAROL }
            carol.send("CALL_CANCEL", ME)
            eventually(what = "call cancelled") { CallManager.incoming.value == null }
            return true in rings
        }
        fromOther("mute", JSONObject().put("cardPeer", CAROL).put("muted", true))
        eventually(what = "muted from my other device") { ContactMute.isMuted(CAROL) }
        // The mute is stored in the contactMute prefs, not held only in memory.
        assertTrue(Prefs("contactMute").getBoolean(CAROL, false), "persisted")
        assertFalse(ring(), "muted caller rings silently")

        fromOther("mute", JSONObject().put("cardPeer", CAROL).put("muted", false))
        eventually(what = "unmuted") { !ContactMute.isMuted(CAROL) }
        assertTrue(ring(), "unmuted caller rings")
    }
}
