/*
 * Runs one long group scenario against the test server, with Peer sockets acting as Bob and Carol.
 * It covers creating and inviting, joining, pending invites forwarded by a member, resends and
 * rejects, about edits and removal. It then covers accepting, leaving and declining invites from
 * Bob, deletion pushed by the server, and deleting a group whose id also exists on a second
 * system. Helpers call the server API as Bob and wait for HistoryStore rows or cards in Bob's
 * transcript. Steps build on earlier ones: gid and key come from the first create, and both
 * friendships must exist before the engine starts.
 */
package pro.norritix.shared

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import pro.norritix.shared.TestSupport.BOB
import pro.norritix.shared.TestSupport.CAROL
import pro.norritix.shared.TestSupport.ME
import pro.norritix.shared.TestSupport.api
import pro.norritix.shared.TestSupport.eventually
import pro.norritix.shared.TestSupport.serverGroup
import standin.StandInServer

/** Groups, on my side, on the stand-in and on Bob's / Carol's sockets. */
class GroupsTest {
    /**
     * Asks the server, as Bob, for a group's members and returns the whole JSON as a string, so
     * callers test membership with a substring check such as ME in members(club).
     */
    private fun members(gid: Int): String = api("group_members", JSONObject().put("uuid", BOB).put("group_id", gid)).toString()

    /**
     * True when any history row has this key and kind; a null action matches any action, so the
     * detail is checked only when a caller passes one.
     */
    private fun hasHistory(key: String, kind: HistoryKind, action: String? = null) =
        HistoryStore.events.value.any { it.norritixId == key && it.kind == kind && (action == null || it.action == action) }

    /**
     * History rows can appear after the triggering call returns, so this polls until one matches;
     * the label names kind and key when the wait fails.
     */
    private fun historyOf(key: String, kind: HistoryKind, action: String? = null) =
        eventually(what = "$kind on $key") { hasHistory(key, kind, action) }

    /**
     * Creates the group on the server as Bob, then sends me Bob's GROUP_INVITE with text, groupId
     * and groupName. It waits for the card in Bob's transcript, whose text joins the sender text
     * and group name, e.g. "Bob invites you to join Club". Returns the server's group id.
     */
    private fun bobGroup(bob: Peer, name: String): Int {
        val gid = api("create_group", JSONObject().put("uuid", BOB).put("name", name)).getInt("group_id")
        bob.send("GROUP_INVITE", ME, JSONObject().put("text", "Bob").put("groupId", gid).put("groupName", name))
        eventually(what = "invite card") { ChatManager.transcript(BOB).any { it.text == "Bob invites you to join $name" } }
        return gid
    }

    @Test
    fun `create, invite, join, resend, reject, about, remove, accept, leave, decline, deleted and delete`() {
        // Both friendships exist before startEngine, so the engine loads two friends at start,
        // which the wait on size 2 below relies on.
        TestSupport.befriend(ME, BOB); TestSupport.befriend(ME, CAROL)
        // A second system where my id is "me2": its first group will have the same id as my first one here.
        val two = StandInServer().apply { addUser("me2", "Me", "ME0002") }.start(0)
        // Written before startEngine, so the engine knows system "two", with its own URL and my id
        // "me2" there, when it first loads groups.
        File(DesktopPlatform.dataDir, "prefs").mkdirs()
        File(DesktopPlatform.dataDir, "prefs/systems.json").writeText(JSONObject().put("others", JSONArray().put(
            JSONObject().put("id", "two").put("url", two.baseUrl).put("norritixId", "me2").put("myName", "Me"))).toString())
        TestSupport.startEngine()
        // Collected from engine start on, so later checks can find texts such as "Bob joined Team"
        // among everything published so far.
        val notices = collected(ChatManager.notices)
        eventually(what = "friends") { FriendManager.friends.value.size == 2 }
        val bob = Peer(BOB); val carol = Peer(CAROL)

        var gid = -1
        var listed = false
        // The callback stores the id and whether the group is already listed at that moment; the
        // assert below needs the list updated before onCreated runs.
        GroupManager.create("Team", listOf(BOB)) { gid = it; listed = GroupManager.groups.value.any { g -> g.id == it } }
        assertEquals("Team", bob.await("GROUP_INVITE").getString("groupName"))
        eventually(what = "created") { gid > 0 }
        assertTrue(listed, "listed when onCreated runs")
        val key = "group-$gid"
        assertEquals(ME, serverGroup(ME, gid)!!.getString("admin_uuid"))
        // Bob stays pending from the invite until his join arrives.
        assertEquals(listOf(BOB), PendingInvites.pending(gid, null).map { it.uuid })
        historyOf(key, HistoryKind.GROUP_INVITED, "Bob"); historyOf(key, HistoryKind.GROUP_CREATED)

        // Bob joins on the server first, then signals; the wait needs both his pending entry gone
        // and the join notice.
        api("join_group", JSONObject().put("uuid", BOB).put("group_id", gid))
        bob.send("GROUP_JOIN", ME, JSONObject().put("text", "Bob").put("groupId", gid))
        eventually(what = "joined") { PendingInvites.pending(gid, null).isEmpty() && "Bob joined Team" in notices }

        // Bob tells the group he invited Carol: she is pending here too, under the name he sent.
        bob.send("GROUP_UPDATED", key, JSONObject().put("groupId", gid).put("groupName", "Team").put("groupChange", "invited")
            .put("pendingUuids", JSONArray().put(CAROL)).put("pendingNames", JSONArray().put("Caro")))
        eventually(what = "pending from Bob") { PendingInvites.pending(gid, null).map { it.uuid } == listOf(CAROL) }
        // Carol's entry from Bob's update is removed so that inviteMore adds her itself. The
        // update Bob then receives is expected to carry "Caro", the name he sent, not a name
        // looked up here.
        PendingInvites.remove(gid, null, CAROL)
        GroupManager.inviteMore(gid, "Team", listOf(CAROL, ME))
        assertEquals(gid, carol.await("GROUP_INVITE").getInt("groupId"))
        val upd = bob.awaitWhere("GROUP_UPDATED") { it.optString("groupChange") == "invited" }
        assertEquals(CAROL, upd.getJSONArray("pendingUuids").getString(0))
        assertEquals("Caro", upd.getJSONArray("pendingNames").getString(0))
        // resendInvite takes the group object, looked up by id in the current list.
        GroupManager.resendInvite(GroupManager.groups.value.first { it.id == gid }, CAROL)
        carol.await("GROUP_INVITE")
        historyOf(key, HistoryKind.GROUP_INVITE_RESENT, "Carol")
        eventually(what = "invite notices") { "Invite sent" in notices && "Invite resent" in notices }
        // Carol's reject must clear her pending entry and raise the declined notice.
        carol.send("GROUP_REJECT", ME, JSONObject().put("text", "Carol").put("groupId", gid))
        eventually(what = "declined") { PendingInvites.pending(gid, null).isEmpty() && "Carol declined your group invite" in notices }

        // Leading and trailing spaces are trimmed before storing: the server keeps "We ship".
        GroupManager.updateAbout(gid, "  We ship  ")
        bob.awaitWhere("GROUP_UPDATED") { it.optString("groupChange") == "about" }
        assertEquals("We ship", serverGroup(ME, gid)!!.getString("about_us"))

        // Bob is told with GROUP_REMOVED and dropped on the server; serverGroup(BOB, gid) returns
        // null once he is no longer a member.
        GroupManager.removeMember(gid, "Team", BOB, "Bob")
        assertEquals(gid, bob.await("GROUP_REMOVED").getInt("groupId"))
        eventually(what = "Bob removed") { serverGroup(BOB, gid) == null }
        historyOf(key, HistoryKind.GROUP_MEMBER_REMOVED, "Bob")

        // An invite from Bob: a card, then accepted — joined on the server, card resolved, Bob told.
        val club = bobGroup(bob, "Club")
        historyOf("group-$club", HistoryKind.GROUP_INVITE_RECEIVED)
        // Accepting joins on the server, sends GROUP_JOIN to Bob, turns the card into "You joined
        // Club" and lists the group; each is awaited below.
        GroupManager.acceptInvite(BOB, "Bob", club, "Club")
        assertEquals(club, bob.await("GROUP_JOIN").getInt("groupId"))
        eventually(what = "accepted") { ME in members(club) && ChatManager.transcript(BOB).any { it.text == "You joined Club" } }
        eventually(what = "listed") { GroupManager.groups.value.any { it.id == club } }

        // Leaving tells the group with a "left" update and removes me from the server's member
        // list.
        GroupManager.leave(club)
        bob.awaitWhere("GROUP_UPDATED") { it.optString("groupChange") == "left" }
        eventually(what = "left") { ME !in members(club) }
        historyOf("group-$club", HistoryKind.GROUP_LEFT)

        val chess = bobGroup(bob, "Chess")
        // Declining sends GROUP_REJECT to Bob and rewrites the card as "You declined to join
        // Chess".
        GroupManager.rejectInvite(BOB, chess, "Chess")
        assertEquals(chess, bob.await("GROUP_REJECT").getInt("groupId"))
        eventually(what = "declined card") { ChatManager.transcript(BOB).any { it.text == "You declined to join Chess" } }

        // Bob deletes a group I am in: the server's push removes it here.
        val gone = api("create_group", JSONObject().put("uuid", BOB).put("name", "Gone")).getInt("group_id")
        api("join_group", JSONObject().put("uuid", ME).put("group_id", gone))
        // Loaded before the delete so the group is listed; its later removal must then come from
        // the server's push, not from a reload.
        GroupManager.load()
        eventually(what = "loaded") { GroupManager.groups.value.any { it.id == gone } }
        api("delete_group", JSONObject().put("uuid", BOB).put("group_id", gone))
        eventually(what = "deleted here") { GroupManager.groups.value.none { it.id == gone } && "The group was deleted" in notices }
        historyOf("group-$gone", HistoryKind.GROUP_DELETED)

        // The assert pins both systems to a group numbered gid; entries are told apart by
        // systemId, which is null for the default system.
        assertEquals(gid, api("create_group", JSONObject().put("uuid", "me2").put("name", "Twin"), two.baseUrl).getInt("group_id"))
        GroupManager.load()
        eventually(what = "twin listed") { GroupManager.groups.value.any { it.id == gid && it.systemId == "two" } }
        // Deleting by id must remove only the default system's group, here and on its server; the
        // group with the same id on system "two" stays listed.
        GroupManager.delete(gid)
        eventually(what = "deleted on server") { serverGroup(ME, gid) == null }
        historyOf(key, HistoryKind.GROUP_DELETED)
        assertNull(GroupManager.groups.value.firstOrNull { it.id == gid && it.systemId == null })
        assertTrue(GroupManager.groups.value.any { it.id == gid && it.systemId == "two" }, "the other system's group stays")
        bob.close(); carol.close()
    }
}
