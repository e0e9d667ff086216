/*
 * End-to-end tests drive the engine as ME against a local server, while Peer connections act as
 * other users (BOB, CAROL and a few more) that send protocol frames and await the engine's
 * replies. Each class starts the engine once. Its ordered tests then build on the friendships,
 * chats and prefs left by earlier tests, so reordering or dropping a step changes what later tests
 * see. The top-level helpers read state in three places: the in-memory transcript, read on the
 * main thread; the saved prefs JSON in the data directory; and server state through api. Nearly
 * every check waits with eventually, because frames are handled asynchronously.
 */
package pro.norritix.shared

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import pro.norritix.shared.TestSupport.BOB
import pro.norritix.shared.TestSupport.CAROL
import pro.norritix.shared.TestSupport.ME
import pro.norritix.shared.TestSupport.api
import pro.norritix.shared.TestSupport.eventually
import standin.StandInServer

// Friend and chat tests; each class runs in its own JVM with the engine started as "me".

private fun frame(vararg kv: Pair<String, Any>) = JSONObject(mapOf(*kv))
/**
 * Copies the transcript for a key on the main thread, so callers compare a fixed snapshot rather
 * than a list ChatManager may still change.
 */
private fun chat(key: String) = onMain { ChatManager.transcript(key).toList() }
/**
 * Null when no line has that id; tests rely on this to confirm deletes and clears.
 */
private fun line(key: String, id: String) = chat(key).firstOrNull { it.id == id }
/**
 * Matches the whole text exactly, so a card string built by the test must equal the stored line
 * character for character.
 */
private fun hasLine(key: String, text: String) = chat(key).any { it.text == text }
/** The transcript saved by ChatStore is the one in memory. */
private fun assertPersisted(key: String) = eventually(what = "$key persisted") { ChatStore.load(key) == chat(key) }
/**
 * A missing prefs file gives an empty JSONObject, so later opt reads of absent keys return
 * defaults instead of throwing.
 */
private fun prefs(name: String) = File(DesktopPlatform.dataDir, "prefs/$name.json")
    .takeIf { it.exists() }?.let { JSONObject(it.readText()) } ?: JSONObject()
/**
 * chatPinnedPolls holds, per chat key, a JSON array string of pin objects, and an absent or empty
 * entry becomes "[]". For example, a stored [{"id":7,...}] yields [7], and nothing stored yields
 * an empty list.
 */
private fun pinnedIds(key: String) = prefs("chatPinnedPolls").optString(key).ifEmpty { "[]" }
    .let { JSONArray(it) }.let { a -> (0 until a.length()).map { a.getJSONObject(it).getInt("id") } }
/**
 * Accepts an array of objects that carry "uuid" or an array of plain values, stringifying the
 * plain ones. A null array has length 0, so the !! is reached only when an array exists.
 */
private fun uuids(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.get(it).let { v -> (v as? JSONObject)?.getString("uuid") ?: v.toString() } }.toSet()
private fun serverFriends(of: String) = uuids(api("get_friends", frame("uuid" to of)).optJSONArray("friends"))
/**
 * Asks, as ME, about a single id and returns the reply's list under key (such as "blocked",
 * "connected" or "inactive") as a set.
 */
private fun presence(of: String, key: String) =
    uuids(api("souverains_online", frame("uuid" to ME, "ids" to JSONArray().put(of))).optJSONArray(key))
/**
 * With start null this makes a plain group; otherwise it makes a meeting starting at start, in
 * seconds as callers pass it. putOpt leaves meeting_start out when start is null. ME creates the
 * group, and each listed member then joins under its own uuid.
 */
private fun newGroup(name: String, vararg members: String, start: Long? = null): Int {
    val g = api(if (start == null) "create_group" else "create_meeting",
        frame("uuid" to ME, "name" to name).putOpt("meeting_start", start)).getInt("group_id")
    members.forEach { api("join_group", frame("uuid" to it, "group_id" to g)) }
    return g
}

/** Friend requests, the friends list and presence, FriendManager's reconcile and its save retries. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class FriendManagerTest {
    companion object {
        lateinit var bob: Peer
        lateinit var carol: Peer
        /**
         * Filled from engine start, so notices posted during any test can later be checked with
         * in.
         */
        lateinit var notices: MutableList<String>

        /**
         * Exists only on the second server set up in up(), never on TestSupport.server.
         */
        const val ZED = "ffffffff-0000-0000-0000-000000000006"

        @JvmStatic @BeforeAll
        fun up() {
            // A second system where my id "me2" is friends with Zed, registered before the engine starts.
            val two = StandInServer().apply { addUser("me2", "Me", "ME0002"); addUser(ZED, "Zed", "ZED006") }.start(0)
            // Links me2 and ZED by calling this server's add_friend endpoint directly with a JSON
            // body; the response is not checked.
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("${two.baseUrl}/add_friend"))
                .POST(HttpRequest.BodyPublishers.ofString(frame("uuid" to "me2", "friend" to ZED).toString())).build(),
                HttpResponse.BodyHandlers.ofString())
            // Read only for its side effects, before any prefs file is written or the engine
            // starts.
            TestSupport.server
            File(DesktopPlatform.dataDir, "prefs").mkdirs()
            // The "others" entry ties system id "two" to the second server and to my id there;
            // test 3 expects ZED to show up with systemId "two".
            File(DesktopPlatform.dataDir, "prefs/systems.json").writeText(frame("others" to JSONArray().put(
                frame("id" to "two", "url" to two.baseUrl, "norritixId" to "me2", "myName" to "Me")).toString()).toString())
            TestSupport.startEngine()
            // Collected right after start so that no notice from the first test is missed.
            notices = collected(ChatManager.notices)
            bob = Peer(BOB); carol = Peer(CAROL)
        }
    }

    private val fm = FriendManager

    @Test @Order(1)
    fun `a request accepted befriends both on the server, unfriend undoes it, my request by code is accepted`() {
        // An incoming request carries the sender's display name in "text", and the manager keys it
        // by sender id.
        bob.send("FRIEND_REQUEST", ME, frame("text" to "Bob"))
        eventually(what = "request") { fm.incomingChatRequests.value[BOB] == "Bob" }
        val card = W(L("{0} wants to be friends with you", "Bob"), L("{0} wants to add you to their Contacts", "Bob"))
        eventually(what = "request card") { hasLine(BOB, card) }

        // Manager calls run on the main thread here, as everywhere in these tests.
        onMain { fm.acceptChatRequest(BOB) }
        bob.await("FRIEND_ACCEPT")
        // Waits for a fetch that saw the friendship, so no fetch from before it lands after the unfriend.
        eventually(what = "friends on the server") { ME in serverFriends(BOB) && fm.friends.value.any { it.uuid == BOB } }
        val friendsNow = W(L("You're friends now with {0}", "Bob"))
        // The request card must be replaced, not joined: the check also requires the old card to
        // be gone.
        eventually(what = "card resolved") { hasLine(BOB, friendsNow) && !hasLine(BOB, card) }
        assertFalse(BOB in fm.incomingChatRequests.value)

        onMain { fm.unfriend(BOB) }
        bob.await("UNFRIEND")
        eventually(what = "unlinked on the server") { ME !in serverFriends(BOB) }
        assertFalse(BOB in fm.friendIds.value)

        // BOB002 is BOB's code on the server, the same code ChatGroupTest sends as senderCode.
        onMain { fm.sendRequestByCode("BOB002") }
        // My outgoing request carries my own display name, "Me", in "text".
        assertEquals("Me", bob.await("FRIEND_REQUEST").getString("text"))
        eventually(what = "pending") {
            BOB in fm.pendingOutgoing.value && hasLine(BOB, W(L("You sent a friend request to {0}", "Bob"), L("You asked {0} to add you as a Contact", "Bob")))
        }
        // The server link is made before BOB's accept, because an accept frame alone does not link
        // the two on the server (test 4 depends on this).
        TestSupport.befriend(BOB, ME)
        bob.send("FRIEND_ACCEPT", ME, frame("text" to "Bob"))
        // Done only when BOB has moved from pendingOutgoing to friendIds and the friends-now line
        // has also reached notices.
        eventually(what = "accepted") { BOB in fm.friendIds.value && BOB !in fm.pendingOutgoing.value && friendsNow in notices }
        assertPersisted(BOB)
    }

    @Test @Order(2)
    fun `declined, rejected and blocked requests say so, a blocked peer's chat is refused`() {
        onMain { fm.sendRequest(CAROL, "Carol") }
        carol.await("FRIEND_REQUEST")
        // A NOFRIEND that answers my own request reads as a decline and clears the pending entry.
        carol.send("NOFRIEND", ME, frame("text" to "Carol"))
        eventually(what = "declined") {
            CAROL !in fm.pendingOutgoing.value && hasLine(CAROL, W(L("{0} declined your friend request", "Carol")))
        }

        carol.send("FRIEND_REQUEST", ME) // no name: looked up on the server
        eventually(what = "named request") { fm.incomingChatRequests.value[CAROL] == "Carol" }
        // reject() takes no id and acts on the dialog presented just before it, so the two calls
        // must stay in this order.
        onMain { fm.presentIncomingRequestDialog(CAROL); fm.reject() }
        carol.await("NOFRIEND")
        eventually(what = "rejected") { CAROL !in fm.incomingChatRequests.value && hasLine(CAROL, W(L("You declined {0}'s Friend request", "Carol"))) }

        carol.send("FRIEND_REQUEST", ME, frame("text" to "Carol"))
        eventually(what = "request again") { CAROL in fm.incomingChatRequests.value }
        // Declining by id sends the same NOFRIEND frame as the dialog's reject.
        onMain { fm.declineChatRequest(CAROL) }
        carol.await("NOFRIEND")
        eventually(what = "declined by me") { CAROL !in fm.incomingChatRequests.value }

        carol.send("FRIEND_REQUEST", ME, frame("text" to "Carol"))
        eventually(what = "request to block") { CAROL in fm.incomingChatRequests.value }
        // A permanent block is stored on the server, where presence then lists CAROL under
        // "blocked".
        onMain { fm.blockChatRequest(CAROL, permanent = true) }
        eventually(what = "blocked on the server") { CAROL in presence(CAROL, "blocked") && hasLine(CAROL, L("You blocked {0}", "Carol")) }
        carol.send("CHAT_REQUEST", ME)
        // A blocked peer's chat request is refused with blocked true, unlike the busy and plain
        // rejects in ChatSessionTest, which carry false.
        assertTrue(carol.await("CHAT_REJECT").getBoolean("blocked"))
    }

    @Test @Order(3)
    fun `friends of every system, names, refresh and presence pushes`() {
        // Friends from every configured system are merged into one list; ZED can only come from
        // system "two".
        eventually(what = "other system's friend") { fm.friends.value.any { it.uuid == ZED && it.systemId == "two" } }
        onMain { fm.setFriendName(BOB, "Bobby") }
        eventually(what = "renamed") { fm.friends.value.any { it.uuid == BOB && it.name == "Bobby" } }
        // The alias is also saved on the server, as the raw get_friends reply shows.
        assertTrue(api("get_friends", frame("uuid" to ME)).toString().contains("\"Bobby\""))
        // A blank alias clears the alias, so the server's name shows again.
        onMain { fm.setFriendName(BOB, " ") }
        eventually(what = "alias dropped") { fm.friends.value.any { it.uuid == BOB && it.name == "Bob" } }

        // CAROL is linked only on the server; refresh() is what pulls the link into the list.
        TestSupport.befriend(CAROL, ME)
        onMain { fm.refresh() }
        eventually(what = "refreshed") { fm.friends.value.any { it.uuid == CAROL && it.name == "Carol" } }

        bob.close() // Bob connected before we were friends: no push yet
        // Waiting until the server sees BOB's socket closed makes the next Peer a new connection,
        // which now triggers a push because we are friends.
        eventually(what = "closed on the server") { BOB !in presence(BOB, "connected") }
        bob = Peer(BOB)
        eventually(what = "online push") { BOB in fm.onlineIds.value }
        bob.close()
        eventually(what = "offline push") { BOB !in fm.onlineIds.value }
        // Reopened so that later tests have a live BOB connection.
        bob = Peer(BOB)
    }

    /** Local changes override the fetched list until the server agrees; CAROL's server state marks each fetch. */
    @Test @Order(4)
    fun `reconcile keeps local removals and additions until the server agrees`() {
        bob.send("UNFRIEND", ME, frame("text" to "Bob")) // the server still links us
        eventually(what = "dropped") { BOB !in fm.friendIds.value }
        // CAROL's server state serves as a marker: once CAROL drops out, a fetch has run. If BOB
        // is still absent at that point, the local removal outlived a fetch that still listed him.
        api("cancel_friend", frame("uuid" to ME, "friend" to CAROL))
        onMain { fm.refresh() }
        eventually(what = "fetch 1") { CAROL !in fm.friendIds.value }
        assertFalse(BOB in fm.friendIds.value, "local removal kept")

        // Unlinking on the server first makes the following FRIEND_ACCEPT a local-only addition.
        api("cancel_friend", frame("uuid" to BOB, "friend" to ME))
        bob.send("FRIEND_ACCEPT", ME, frame("text" to "Bob")) // the server does not link us yet
        // CAROL coming back marks a later fetch, which is the one the local addition must survive.
        TestSupport.befriend(CAROL, ME)
        eventually(what = "fetch 2") { CAROL in fm.friendIds.value }
        assertTrue(BOB in fm.friendIds.value, "local addition kept")
        // The id set keeps the local addition, while the friends list shows only what the server
        // returned.
        assertFalse(fm.friends.value.any { it.uuid == BOB })

        TestSupport.befriend(BOB, ME)
        eventually(what = "server agrees") { fm.friends.value.any { it.uuid == BOB } }
        // Both links are removed so that the last refresh shows server state with no local
        // overrides left.
        api("cancel_friend", frame("uuid" to BOB, "friend" to ME))
        api("cancel_friend", frame("uuid" to ME, "friend" to CAROL))
        onMain { fm.refresh() }
        eventually(what = "server truth again") { CAROL !in fm.friendIds.value && BOB !in fm.friendIds.value }
    }

    @Test @Order(5)
    fun `saving an accepted friendship is retried, then given up with a notice`() {
        // Dan is not a server user yet, so the first attempt to save this friendship fails.
        val dan = "dddddddd-0000-0000-0000-000000000004"
        val eve = "eeeeeeee-0000-0000-0000-000000000005"
        // Eve is never added to the server, so her save keeps failing until it is given up with a
        // notice.
        onMain { fm.acceptInvitedFriendship(dan, "Dan"); fm.acceptChatRequest(eve, "Eve") }
        // Added only after the first attempt, so the save succeeds on a retry.
        TestSupport.server.addUser(dan, "Dan", "DAN004") // Dan exists from the first retry on
        eventually(what = "saved on retry") { ME in serverFriends(dan) }
        val lost = W(L("Could not save the friendship on the server — please accept again"),
            L("Could not save the Contact on the server — please accept again"))
        // Allows 15 000 ms for Eve's retries to run out and the notice to appear.
        eventually(15_000, "given up") { lost in notices }
    }
}

/** The 1:1 chat session. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class ChatSessionTest {
    companion object {
        lateinit var bob: Peer
        lateinit var carol: Peer
        lateinit var notices: MutableList<String>

        @JvmStatic @BeforeAll
        fun up() {
            TestSupport.startEngine()
            notices = collected(ChatManager.notices)
            bob = Peer(BOB); carol = Peer(CAROL)
        }
    }

    private val cm = ChatManager
    /**
     * Null when no chat is active or when the active chat is not with BOB.
     */
    private fun status() = cm.activeChat.value?.takeIf { it.norritixId == BOB }?.status

    @Test @Order(1)
    fun `request, accept, messages read in view, reject and close on both sides`() {
        onMain { cm.startChat(BOB, "Bob") }
        bob.await("CHAT_REQUEST")
        // WAITING holds as soon as startChat returns, before any reply has arrived.
        assertEquals(ChatStatus.WAITING, status())
        bob.send("CHAT_ACCEPT", ME)
        // For my outgoing chat, BOB's accept is answered with CHAT_ACCEPT_ACK before the status
        // turns ACTIVE.
        bob.await("CHAT_ACCEPT_ACK")
        eventually(what = "active") { status() == ChatStatus.ACTIVE && hasLine(BOB, L("{0} accepted the chat", "Bob")) }
        // While a chat is active, ME is listed as "inactive" in presence; the wait after the close
        // checks that this is undone.
        eventually(what = "nearby hidden") { ME in presence(ME, "inactive") }
        bob.send("CHAT_CLOSE", ME)
        eventually(what = "closed by Bob") { cm.activeChat.value == null && L("{0} closed the chat", "Bob") in notices }
        eventually(what = "nearby back, friend offer") {
            // Once a chat with a non-friend ends, a friend offer line is added to that peer's
            // transcript.
            ME !in presence(ME, "inactive") && hasLine(BOB, W(L("Become friends with {0}?", "Bob"), L("Add {0} to your Contacts?", "Bob")))
        }

        bob.send("CHAT_REQUEST", ME)
        // The request frame carries no name, so the engine must look it up.
        eventually(what = "ringing, name looked up") { cm.incoming.value?.name == "Bob" }
        onMain { cm.acceptIncoming() }
        bob.await("CHAT_ACCEPT")
        bob.send("CHAT_ACCEPT_ACK", ME)
        eventually(what = "opened") { status() == ChatStatus.ACTIVE }
        bob.send("CHAT_MESSAGE", ME, frame("msgId" to "r1", "text" to "hi"))
        // A message that arrives while its chat is open in view is answered with CHAT_READ.
        bob.await("CHAT_READ")
        assertTrue(cm.messages.value.any { it.id == "r1" })
        onMain { cm.closeChat() }
        bob.await("CHAT_CLOSE")
        // closeChat clears activeChat synchronously, so this assert does not wait.
        assertEquals(null, cm.activeChat.value)

        bob.send("CHAT_REQUEST", ME)
        eventually(what = "ringing") { cm.incoming.value != null }
        onMain { cm.rejectIncoming() }
        // A plain reject tells the peer blocked false.
        assertFalse(bob.await("CHAT_REJECT").getBoolean("blocked"))

        onMain { cm.startChat(BOB, "Bob") }
        bob.await("CHAT_REQUEST")
        // A rejection with blocked true produces the "chosen not to be connected" notice instead
        // of a plain close.
        bob.send("CHAT_REJECT", ME, frame("blocked" to true))
        eventually(what = "refused") { cm.activeChat.value == null && L("{0} has chosen not to be connected", "Bob") in notices }
    }

    @Test @Order(2)
    fun `a request unanswered for 45 s ends, a late accept is closed, and others are refused meanwhile`() {
        onMain { cm.startChat(CAROL, "Carol") }
        carol.await("CHAT_REQUEST")
        bob.send("CHAT_REQUEST", ME)
        // While my request to CAROL is waiting, BOB's request is refused as busy, with blocked
        // false.
        assertFalse(bob.await("CHAT_REJECT").getBoolean("blocked"), "busy")
        // Allows 50 000 ms, just over the 45 s timeout.
        eventually(50_000, "no answer") { cm.activeChat.value == null && L("No answer from {0}", "Carol") in notices }
        // CAROL's accept after the timeout is answered with CHAT_CLOSE, not by opening a chat.
        carol.send("CHAT_ACCEPT", ME)
        carol.await("CHAT_CLOSE")
    }

    @Test @Order(3)
    fun `withdrawn requests - ringing cleared, accepted one dropped, my withdrawn one closed on a late accept`() {
        bob.send("CHAT_REQUEST", ME)
        eventually(what = "ringing") { cm.incoming.value?.name == "Bob" }
        bob.send("CHAT_CLOSE", ME)
        // A close while the call is still ringing clears incoming and posts a canceled notice.
        eventually(what = "ring cleared") { cm.incoming.value == null && L("{0} canceled the Chat", "Bob") in notices }

        bob.send("CHAT_REQUEST", ME)
        eventually(what = "ringing again") { cm.incoming.value?.name == "Bob" }
        onMain { cm.acceptIncoming() }
        bob.await("CHAT_ACCEPT")
        bob.send("CHAT_CLOSE", ME)
        // A close after my accept but before BOB's ack drops pendingAccept.
        eventually(what = "accept dropped") { cm.pendingAccept == null && L("{0} cancelled the Chat request", "Bob") in notices }

        // Closing right after starting withdraws my request, and BOB receives CHAT_CLOSE.
        onMain { cm.startChat(BOB, "Bob"); cm.closeChat() }
        bob.await("CHAT_CLOSE")
        bob.send("CHAT_ACCEPT", ME)
        bob.await("CHAT_CLOSE")
        bob.send("CHAT_ACCEPT_ACK", ME) // for the accept dropped above: no chat opens, so a new request rings
        bob.send("CHAT_REQUEST", ME)
        eventually(what = "rings") { cm.incoming.value != null }
        assertEquals(null, cm.activeChat.value)
    }
}

/** Sharing a video, 1:1 messages in the background, polls. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class ChatMessagesTest {
    companion object {
        lateinit var bob: Peer
        lateinit var notices: MutableList<String>
        /**
         * Each banner is recorded as [id, title, body]; CopyOnWriteArrayList allows appends while
         * a test reads the list.
         */
        val banners = CopyOnWriteArrayList<List<String>>()
        var gid = 0

        @JvmStatic @BeforeAll
        fun up() {
            TestSupport.server
            // The group and the friendship exist on the server before the engine starts, so the
            // first load already sees them.
            gid = newGroup("Team", BOB)
            TestSupport.befriend(ME, BOB)
            TestSupport.startEngine()
            notices = collected(ChatManager.notices)
            // Records banners instead of posting them, and ignores the fourth argument.
            ChatNotifier.postBanner = { id, title, body, _ -> banners += listOf(id, title, body) }
            // Background mode, so incoming messages are counted as unread and get banners.
            AppFocus.isForeground = false
            bob = Peer(BOB)
            eventually(what = "loaded") { GroupManager.groups.value.isNotEmpty() && BOB in FriendManager.friendIds.value }
        }
    }

    private val cm = ChatManager
    /**
     * The first CHAT history row for a key; its action moves from "sent" to "delivered".
     */
    private fun chatRow(key: String) = HistoryStore.events.value.firstOrNull { it.norritixId == key && it.kind == HistoryKind.CHAT }

    @Test @Order(1)
    fun `one upload reaches each chosen chat, marked sent, and a failed upload drops the placeholders`() {
        val gkey = cm.groupKey(gid)
        // One share goes to two targets, a 1:1 chat and a group key.
        onMain { cm.shareVideo("dmlkZW8=", "Y292ZXI=", listOf(BOB, gkey), "look") }
        val m = bob.await("CHAT_MESSAGE")
        val g = bob.await("GROUP_MESSAGE")
        val vid = m.getString("videoId")
        // Both frames carry the same videoId, so a single upload served both chats.
        assertEquals(vid, g.getString("videoId"))
        assertEquals("look", g.getString("text"))
        eventually(what = "kept with the video") {
            line(BOB, m.getString("msgId"))?.videoId == vid && line(gkey, g.getString("msgId"))?.videoId == vid
        }
        eventually(what = "marked sent") { chatRow(BOB)?.action == "sent" && chatRow(gkey)?.action == "sent" }
        bob.send("CHAT_READ", ME)
        // BOB's read receipt moves only the 1:1 row to "delivered".
        eventually(what = "read receipt") { chatRow(BOB)?.action == "delivered" }
        assertPersisted(gkey)

        // This share's upload is expected to fail; the failure must post a notice and remove the
        // "bad" placeholder.
        onMain { cm.shareVideo("", "", listOf(BOB), "bad") }
        eventually(what = "failure notice") { L("Video upload failed") in notices }
        assertFalse(hasLine(BOB, "bad"))
    }

    @Test @Order(2)
    fun `each frame lands in the transcript, counted and bannered in the background, mine stay mine`() {
        val mine = chat(BOB).first { it.mine }
        bob.send("CHAT_MESSAGE", ME, frame("msgId" to "m1", "text" to "hi"))
        bob.send("CHAT_MESSAGE", ME, frame("msgId" to "m1", "text" to "again")) // duplicate: dropped
        // A live location line, which LOCATION_UPDATE and LOCATION_STOP change below.
        bob.send("CHAT_MESSAGE", ME, frame("msgId" to "m2", "latitude" to 1.0, "longitude" to 2.0, "liveUntil" to 9e9))
        eventually(what = "delivered") { line(BOB, "m2") != null }
        assertEquals("hi", line(BOB, "m1")?.text)
        // Two unread, m1 and m2: the duplicate m1 is not counted.
        assertEquals(2, prefs("chatUnread").optInt(BOB))
        assertTrue(banners.contains(listOf(BOB, "Bob", "hi")))
        // A location line gets a fixed localized banner body, because it has no text.
        assertTrue(banners.contains(listOf(BOB, "Bob", L("\uD83D\uDCCD Location"))))

        bob.send("CHAT_REACTION", ME, frame("msgId" to "m1", "text" to "👍"))
        bob.send("CHAT_EDIT", ME, frame("msgId" to "m1", "text" to "hello"))
        // An edit aimed at my line must be ignored; the equality check at the end confirms it.
        bob.send("CHAT_EDIT", ME, frame("msgId" to mine.id, "text" to "hacked"))
        bob.send("LOCATION_UPDATE", ME, frame("msgId" to "m2", "latitude" to 3.0, "longitude" to 4.0))
        bob.send("LOCATION_STOP", ME, frame("msgId" to "m2"))
        eventually(what = "changed") {
            val m1 = line(BOB, "m1"); val m2 = line(BOB, "m2")
            m1?.reaction == "👍" && m1.text == "hello" && m1.edited && m2?.latitude == 3.0 && m2.longitude == 4.0 && m2.stopped
        }
        bob.send("CHAT_DELETE", ME, frame("msgId" to "m1"))
        // A delete aimed at my line is likewise ignored.
        bob.send("CHAT_DELETE", ME, frame("msgId" to mine.id))
        eventually(what = "deleted") { line(BOB, "m1") == null }
        bob.send("CHAT_CLEAR", ME)
        eventually(what = "cleared") { line(BOB, "m2") == null }
        assertEquals(mine, line(BOB, mine.id))
        assertPersisted(BOB)
    }

    @Test @Order(3)
    fun `poll updates are emitted, pins set and cleared`() {
        val updates = collected(PollUpdates)
        bob.send("POLL_UPDATE", ME, frame("pollId" to 7))
        eventually(what = "emitted") { 7 in updates }
        bob.send("CHAT_MESSAGE", ME, frame("msgId" to "p1", "pollId" to 7))
        // pinnedUntil is in seconds, one hour ahead.
        bob.send("POLL_PIN", ME, frame("pollId" to 7, "pinnedUntil" to System.currentTimeMillis() / 1000.0 + 3600, "text" to "Lunch?"))
        eventually(what = "pinned") { pinnedIds(BOB) == listOf(7) }
        // The stored pin records the poll's message id, p1, along with the poll id.
        assertTrue(prefs("chatPinnedPolls").getString(BOB).contains("\"p1\""))
        bob.send("POLL_UNPIN", ME, frame("pollId" to 7))
        eventually(what = "unpinned") { pinnedIds(BOB).isEmpty() }
    }
}

/** Group chat (with a group pin cleared by GROUP_CLEAR). */
class ChatGroupTest {
    @Test
    fun `group frames land under the group key, system lines sent and kept, meeting state applied`() {
        TestSupport.server
        // A group with BOB and CAROL, plus a meeting group whose start is one hour ahead, in
        // seconds.
        val gid = newGroup("Team", BOB, CAROL)
        val start = System.currentTimeMillis() / 1000 + 3600
        val mid = newGroup("Standup", BOB, start = start)
        TestSupport.startEngine()
        val banners = CopyOnWriteArrayList<List<String>>()
        ChatNotifier.postBanner = { id, title, body, _ -> banners += listOf(id, title, body) }
        AppFocus.isForeground = false
        val bob = Peer(BOB)
        val carol = Peer(CAROL)
        eventually(what = "groups") { GroupManager.groups.value.size == 2 }
        val key = ChatManager.groupKey(gid)
        // Adds this group's groupId to every frame built here.
        fun g(vararg kv: Pair<String, Any>) = frame("groupId" to gid, *kv)

        // Group frames are addressed to the group key rather than to ME.
        bob.send("GROUP_MESSAGE", key, g("msgId" to "g1", "text" to "hi all", "senderName" to "Bob", "senderCode" to "BOB002"))
        eventually(what = "message") { line(key, "g1")?.senderName == "Bob" }
        assertEquals(1, prefs("chatUnread").optInt(key))
        // A group banner's title is the group name and its body is "sender: text".
        assertTrue(banners.contains(listOf(key, "Team", "Bob: hi all")))

        bob.send("GROUP_REACTION", key, g("msgId" to "g1", "text" to "❤", "senderName" to "Bob"))
        carol.send("GROUP_REACTION", key, g("msgId" to "g1", "text" to "👍", "senderName" to "Carol"))
        // Reactions are kept per sender, so two senders give two entries.
        eventually(what = "two reactions") { line(key, "g1")?.groupReactions?.size == 2 }
        // Empty text removes BOB's reaction, which leaves only CAROL's, as checked below.
        bob.send("GROUP_REACTION", key, g("msgId" to "g1", "text" to ""))
        bob.send("GROUP_EDIT", key, g("msgId" to "g1", "text" to "hi everyone"))
        eventually(what = "edited") { line(key, "g1")?.let { it.edited && it.text == "hi everyone" } == true }
        assertEquals(listOf(CAROL to "👍"), line(key, "g1")!!.groupReactions.map { it.uuid to it.emoji })
        bob.send("GROUP_DELETE", key, g("msgId" to "g1"))
        eventually(what = "deleted") { line(key, "g1") == null }

        // Moves the start 1800 s (30 min) later, with the end 3600 s after the new start.
        val moved = start + 1800
        bob.send("GROUP_MESSAGE", ChatManager.groupKey(mid), frame("groupId" to mid, "msgId" to "g2", "text" to "moved",
            "groupName" to "Standup", "meetingStart" to moved, "meetingEnd" to moved + 3600))
        eventually(what = "meeting moved") { GroupManager.groups.value.first { it.id == mid }.meetingStart == moved }

        // Sends a GROUP_MESSAGE flagged groupSystem and also keeps it locally as a system line.
        onMain { ChatManager.sendGroupSystem(gid, "Team", "Me renamed the group", false, null) }
        val sys = bob.await("GROUP_MESSAGE")
        assertTrue(sys.getBoolean("groupSystem"))
        eventually(what = "system line kept") { line(key, sys.getString("msgId"))?.system == true }
        // Adds the line locally without sending anything; hasLine sees it at once, with no wait.
        onMain { ChatManager.addGroupSystemLocal(gid, "local note", null) }
        assertTrue(hasLine(key, "local note"))

        // Opening the group chat makes it ACTIVE at once, loads the transcript into messages and
        // clears its unread count.
        onMain { ChatManager.startGroupChat(gid, "Team", null) }
        assertEquals(ChatStatus.ACTIVE, ChatManager.activeChat.value?.status)
        assertTrue(ChatManager.messages.value.any { it.text == "local note" })
        assertFalse(prefs("chatUnread").has(key))

        assertPersisted(key)
        bob.send("POLL_PIN", key, g("pollId" to 9, "pinnedUntil" to System.currentTimeMillis() / 1000.0 + 3600))
        eventually(what = "group pin") { pinnedIds(key) == listOf(9) }
        // GROUP_CLEAR empties the transcript, the group's pins and the open chat's messages.
        bob.send("GROUP_CLEAR", key, g())
        eventually(what = "cleared") { chat(key).isEmpty() && pinnedIds(key).isEmpty() }
        assertTrue(ChatManager.messages.value.isEmpty())
        assertPersisted(key)
    }
}
