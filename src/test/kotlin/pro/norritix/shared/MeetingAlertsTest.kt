/*
 * Follows meeting alerts through one timed scenario. The fire and silence hooks are replaced with
 * recorders, a meeting is created to start 63 s out, and a 1-minute alert is set, synced to my
 * other device and fired when due. It then checks how adopt treats server-confirmed, refused and
 * never-set keys, and how sets and silence arrive by DEVICE_SYNC. The hooks are set before
 * MeetingAlerts.start so every fired alert lands in the list.
 */
package pro.norritix.shared

import java.util.Collections
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import pro.norritix.shared.TestSupport.ME
import pro.norritix.shared.TestSupport.eventually

/** Meeting alerts kept per key, sent to the server and my other device, fired on time, synced back. */
class MeetingAlertsTest {
    @Test
    fun `set, sync to my other device, server confirm, fire on time, remote set and silence, adopt`() {
        val fired = Collections.synchronizedList(mutableListOf<Pair<String, String>>())
        var silenced = false
        MeetingAlertNotifier.fire = { a, b -> fired.add(a to b) }
        MeetingAlertNotifier.silence = { silenced = true }
        TestSupport.startEngine()
        MeetingAlerts.start()
        val other = Peer(ME, "other")

        // A meeting starting in a minute and a bit: the 1-minute alert is due in ~2-3 s.
        val start = System.currentTimeMillis() / 1000 + 63
        var gid = -1
        GroupManager.createMeeting("Demo", start, start + 600, emptyList(), emptyList(), onCreated = { gid = it })
        eventually(what = "created") { gid > 0 }
        val key = "group-$gid"
        MeetingAlerts.set(key, MeetingAlertSet(1, null))
        assertEquals(MeetingAlertSet(1, null), MeetingAlerts.alertsFor(key))

        var sync: JSONObject
        // Other sync kinds are skipped. An unset second alert is sent as JSON null.
        do sync = other.await("DEVICE_SYNC") while (sync.optString("syncKind") != "meetingAlerts")
        assertEquals(key, sync.getString("cardPeer"))
        assertEquals(1, sync.getInt("alert1"))
        assertTrue(sync.isNull("alert2"))

        eventually(ms = 15_000, what = "alert fired") { fired.map { it.second } == listOf("Demo starts in 1 min") }
        // The fired id starts with the key and the offset in minutes.
        assertTrue(fired[0].first.startsWith("$key-1-"), "the alert's id")

        // Once the server took it, the key is no longer pending: a fetched value is adopted.
        eventually(what = "server confirmed") {
            // adopt is retried inside the wait because a fetched value replaces the local one only
            // once the server has confirmed the local set.
            MeetingAlerts.adopt(mapOf(key to MeetingAlertSet(10, null)))
            MeetingAlerts.alertsFor(key) == MeetingAlertSet(10, null)
        }
        // The server refuses an unknown group: that key stays pending and keeps the local value.
        MeetingAlerts.set("group-99999", MeetingAlertSet(5, null))
        MeetingAlerts.adopt(mapOf("group-99999" to MeetingAlertSet(30, null)))
        assertEquals(MeetingAlertSet(5, null), MeetingAlerts.alertsFor("group-99999"))
        // A fetched set for a meeting I never set here is planned too.
        val soon = System.currentTimeMillis() / 1000 + 63
        var other2 = -1
        GroupManager.createMeeting("Adopted", soon, soon + 600, emptyList(), emptyList(), onCreated = { other2 = it })
        eventually(what = "listed") { GroupManager.groups.value.any { it.id == other2 && it.adminUuid != null } }
        Thread.sleep(1_000)
        // The adopted set plans an alert even though none was set here, and it fires on the same
        // 63 s timing.
        MeetingAlerts.adopt(mapOf("group-$other2" to MeetingAlertSet(1, null)))
        eventually(ms = 15_000, what = "adopted alert fired") { "Adopted starts in 1 min" in fired.map { it.second } }

        // alert2 sent as JSON null arrives as a null second alert.
        other.send("DEVICE_SYNC", ME, JSONObject().put("syncKind", "meetingAlerts").put("cardPeer", key)
            .put("alert1", 15).put("alert2", JSONObject.NULL))
        eventually(what = "remote set") { MeetingAlerts.alertsFor(key) == MeetingAlertSet(15, null) }
        other.send("DEVICE_SYNC", ME, JSONObject().put("syncKind", "meetingAlertsSilence"))
        eventually(what = "silenced") { silenced }
        other.close()
    }
}
