/*
 * Runs one long end-to-end meeting scenario through GroupManager and checks each step from three
 * sides: the server's own group rows fetched over HTTP as me, the local GroupManager and
 * HistoryStore state, and the frames that Bob's Peer socket receives. Bob must be befriended and
 * the engine started before any meeting call. Every step waits, either for Bob's next frame of a
 * type or for a condition polled with eventually. Peer.await drops the frames it passes over, so
 * the steps must follow the order in which Bob's frames arrive.
 */
package pro.norritix.shared

import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import pro.norritix.shared.TestSupport.BOB
import pro.norritix.shared.TestSupport.ME
import pro.norritix.shared.TestSupport.api
import pro.norritix.shared.TestSupport.eventually

/** Meetings (single and series) on my side, on the stand-in and on Bob's socket; archive once. */
class MeetingsTest {
    /**
     * The !! makes the test fail at once if the server no longer lists me as a member of the
     * group.
     */
    private fun serverGroup(gid: Int) = TestSupport.serverGroup(ME, gid)!!

    /**
     * Checks below require exactly 1, so they prove an event was recorded once and not merely at
     * least once.
     */
    private fun rows(key: String, kind: HistoryKind) = HistoryStore.events.value.count { it.norritixId == key && it.kind == kind }

    /**
     * first throws when the group isn't listed locally yet. Inside eventually that counts as
     * false, and polling goes on.
     */
    private fun local(gid: Int) = GroupManager.groups.value.first { it.id == gid }

    /**
     * Creates a 30-minute meeting (end = start + 1800 s) that invites Bob and takes the group id
     * from the invite Bob receives. Bob then joins on the server, and the call returns only once
     * the local row has an admin.
     */
    private fun meetingWithBob(title: String, start: Long, bob: Peer): Int {
        GroupManager.createMeeting(title, start, start + 1800, listOf(BOB), emptyList())
        // Matching on the title skips invites still queued from earlier meetings, and those are
        // discarded.
        val inv = bob.awaitWhere("GROUP_INVITE") { it.getString("groupName") == title }
        assertEquals(start, inv.getLong("meetingStart"))
        val gid = inv.getInt("groupId")
        api("join_group", JSONObject().put("uuid", BOB).put("group_id", gid))
        // the reload after the create has landed (the row added before it has no admin)
        eventually(what = "listed") { GroupManager.groups.value.any { it.id == gid && it.adminUuid != null } }
        return gid
    }

    @Test
    fun `create, edit, attendance, end, cancel, remote update and cancel, series, archive`() {
        TestSupport.befriend(ME, BOB)
        TestSupport.startEngine()
        // Collection starts here, so only notices emitted after this line are seen.
        val notices = collected(ChatManager.notices)
        eventually(what = "friends") { FriendManager.friends.value.isNotEmpty() }
        val bob = Peer(BOB)
        // Epoch seconds one hour ahead, e.g. a clock of 1000 gives a start of 4600.
        val start = System.currentTimeMillis() / 1000 + 3600

        val gid = meetingWithBob("Standup", start, bob)
        // History rows name the group by this key in norritixId.
        val key = "group-$gid"
        assertEquals(start, serverGroup(gid).getLong("meeting_start"))
        eventually(what = "created") { "Meeting “Standup” created" in notices && rows(key, HistoryKind.MEETING_CREATED) == 1 }
        // The invited row packs start and invitee as "start|name", e.g. 4600|Bob.
        eventually(what = "invited row") { HistoryStore.events.value.any { it.kind == HistoryKind.MEETING_INVITED && it.action == "$start|Bob" } }

        // Made on my other device and not listed here yet: the rename is announced from the reloaded row.
        val review = api("create_meeting", JSONObject().put("uuid", ME).put("name", "Review").put("meeting_start", start)).getInt("group_id")
        // Bob joins so that he is among the members who receive the rename message.
        api("join_group", JSONObject().put("uuid", BOB).put("group_id", review))
        GroupManager.updateMeeting(review, "Review 2", null, null)
        assertEquals("Me renamed the meeting to Review 2", bob.awaitWhere("GROUP_MESSAGE") { it.getInt("groupId") == review }.getString("text"))

        GroupManager.updateMeeting(gid, "Daily", null, null)
        // await drops any GROUP_MESSAGE it passes over, so this pair relies on the MEETING_UPDATED
        // push reaching Bob before the rename message.
        assertEquals("Daily", bob.await("MEETING_UPDATED").getString("groupName"))
        assertEquals("Me renamed the meeting to Daily", bob.await("GROUP_MESSAGE").getString("text"))
        // Only the start is given, and the next message still calls the meeting Daily.
        GroupManager.updateMeeting(gid, null, start + 60, null)
        assertTrue(bob.awaitWhere("GROUP_MESSAGE") { true }.getString("text").startsWith("Me rescheduled the Daily meeting to "))
        eventually(what = "rescheduled") { serverGroup(gid).getLong("meeting_start") == start + 60 }

        // Rows as shown (a reload still in flight may rewrite the flag meanwhile).
        fun shown(absent: Boolean) = local(gid).copy(meetingAbsent = absent)
        GroupManager.cannotAttend(shown(false))
        assertEquals("Me can’t attend the Daily meeting", bob.await("GROUP_MESSAGE").getString("text"))
        // The absent flag is read from the server as it lists the group for me.
        eventually(what = "absent on server") { serverGroup(gid).getBoolean("meeting_absent") }
        GroupManager.cannotAttend(shown(true)) // already absent: nothing more
        GroupManager.canAttend(shown(true))
        assertEquals("Me will attend the Daily meeting", bob.await("GROUP_MESSAGE").getString("text"))
        eventually(what = "attending on server") { !serverGroup(gid).getBoolean("meeting_absent") }
        // Both calls are made before either wait, so the two messages are read in the order they
        // were sent.
        GroupManager.leaveMeeting(shown(false)); GroupManager.enterMeeting(shown(true))
        assertEquals("Me left the Daily meeting", bob.await("GROUP_MESSAGE").getString("text"))
        assertEquals("Me entered the Daily meeting", bob.await("GROUP_MESSAGE").getString("text"))
        // Each attendance change must leave exactly one row, so the repeated cannotAttend call
        // must have added none.
        eventually(what = "attendance rows") {
            listOf(HistoryKind.MEETING_ABSENT, HistoryKind.MEETING_ATTEND, HistoryKind.MEETING_LEFT, HistoryKind.MEETING_ENTERED)
                .all { rows(key, it) == 1 }
        }

        GroupManager.endMeeting(gid, null)
        // Read after endMeeting, so the check accepts an end stamped up to five seconds before
        // this reading but not after it.
        val now = System.currentTimeMillis() / 1000
        // Matching on the meetingEnded flag skips other group messages still queued.
        val end = bob.awaitWhere("GROUP_MESSAGE") { it.optBoolean("meetingEnded") }
        assertEquals("Me ended the Daily meeting", end.getString("text"))
        eventually(what = "ended on server") { serverGroup(gid).let { it.getLong("meeting_end") in now - 5..now && it.getLong("meeting_start") < it.getLong("meeting_end") } }
        // Called twice so that the exact count below shows a repeat adds no second row.
        MeetingArchive.recordPast(GroupManager.groups.value); MeetingArchive.recordPast(GroupManager.groups.value)
        eventually(what = "past once") { rows(key, HistoryKind.MEETING_PAST) == 1 }

        // Same start as the first meeting; only the title tells the two invites apart.
        val plan = meetingWithBob("Planning meeting", start, bob)
        GroupManager.cancelMeeting(plan)
        assertEquals(plan, bob.await("MEETING_CANCELLED").getInt("groupId"))
        eventually(what = "cancelled on server") { !serverGroup(plan).getBoolean("meeting_active") }
        MeetingArchive.recordCancelled(GroupManager.groups.value)
        eventually(what = "cancelled once") { rows("group-$plan", HistoryKind.MEETING_CANCELLED) == 1 }

        // Bob's meeting: his edit and his cancel reach my row.
        val retro = api("create_meeting", JSONObject().put("uuid", BOB).put("name", "Retro").put("meeting_start", start)
            .put("meeting_end", start + 900)).getInt("group_id")
        api("join_group", JSONObject().put("uuid", ME).put("group_id", retro))
        // The join went over HTTP only, so the group appears locally only after this load and the
        // wait below.
        GroupManager.load()
        eventually(what = "Bob's meeting") { GroupManager.groups.value.any { it.id == retro } }
        api("update_meeting", JSONObject().put("uuid", BOB).put("group_id", retro).put("meeting_start", start + 300))
        eventually(what = "remote update") { local(retro).meetingStart == start + 300 }
        api("cancel_meeting", JSONObject().put("uuid", BOB).put("group_id", retro))
        eventually(what = "remote cancel") { !local(retro).meetingActive && "The meeting Retro has been cancelled" in notices }
        eventually(what = "remote cancel row") { rows("group-$retro", HistoryKind.MEETING_CANCELLED) == 1 }
        // Not mine to edit: the server refuses, the reload puts the name back and nothing is announced.
        GroupManager.updateMeeting(retro, "Mine now", null, null)
        eventually(what = "name back") { local(retro).name == "Retro" }
        // Gives any wrongly sent message time to reach Bob. frames is then searched without
        // consuming it.
        Thread.sleep(1_000)
        assertTrue(bob.frames.none { it.optString("type") == "GROUP_MESSAGE" && it.optInt("groupId") == retro })

        // occurrences works in milliseconds, hence the ×1000 going in and the /1000 coming out.
        val starts = MeetingRepeat.WEEKLY.occurrences(start * 1000, 3).map { it / 1000 }
        GroupManager.createMeetingSeries("Sync", starts, 1800, listOf(BOB), emptyList(), repeat = MeetingRepeat.WEEKLY)
        val inv = bob.awaitWhere("GROUP_INVITE") { it.getString("groupName") == "Sync" }
        // One group id per occurrence. The next check compares each id's server start with its
        // occurrence, in order.
        val ids = inv.getJSONArray("meetingSeries").let { a -> (0 until a.length()).map { a.getInt(it) } }
        assertEquals("weekly" to 3, inv.getString("meetingRepeat") to inv.getInt("meetingRepeatCount"))
        assertEquals(starts, ids.map { id -> serverGroup(id).getLong("meeting_start") })
        // Each occurrence must list Bob, and only Bob, as pending.
        ids.forEach { assertEquals(listOf(BOB), PendingInvites.pending(it, null).map { e -> e.uuid }) }
        eventually(what = "series notice") { "3 meetings created" in notices }
        bob.close()
    }
}
