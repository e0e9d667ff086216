/*
 * Exercises 1:1 and group calling end to end. Each far party is a Remote that feeds SDP and
 * candidate frames straight into its own engine or per-peer leg and queues every other frame for
 * await. The tests drive CallManager and GroupCallManager from my side. They check the frames that
 * reach the Remotes and also my state flows, history and notices. Both classes run their tests in
 * a fixed order and set up the engine and Remotes once in their companion init, so each test ends
 * its calls before the next one starts.
 */
package pro.norritix.shared

import dev.onvoid.webrtc.RTCPeerConnection
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import pro.norritix.shared.TestSupport.BOB
import pro.norritix.shared.TestSupport.CAROL
import pro.norritix.shared.TestSupport.ME
import pro.norritix.shared.TestSupport.eventually

/** The far side of a call: a [Peer] whose SDP and candidate frames feed the project's own WebRTC engine
 *  ([NorritixCallClient] for a 1:1, one [GroupPeerConnection] per leg in a mesh); other frames queue for [await]. */
private class Remote(val uuid: String, device: String = "dev-$uuid") {
    val peer = Peer(uuid, device)
    /**
     * Frames not consumed by an engine or leg; only await reads them.
     */
    private val rest = LinkedBlockingQueue<JSONObject>()
    /**
     * Volatile because the frame thread and engine callbacks write these while the test thread
     * polls them in eventually.
     */
    @Volatile var call: NorritixCallClient? = null
    @Volatile var connected = false
    @Volatile var remoteCamera = false
    /**
     * Counts every CALL_OFFER received, even one dropped because call is null, so a test can see
     * that an offer was sent.
     */
    val offers = AtomicInteger()
    /**
     * Mesh legs keyed by remote uuid; a group frame's sender picks the leg it feeds.
     */
    val legs = ConcurrentHashMap<String, GroupPeerConnection>()
    /**
     * A concurrent set because onConnected fires off the test thread.
     */
    val legUp: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Created by the first leg and shared by every later leg of this Remote.
     */
    private var media: GroupCallMedia? = null

    init {
        // A daemon thread, so the endless take loop does not keep the test JVM alive.
        thread(isDaemon = true) {
            while (true) {
                val f = peer.frames.take()
                val leg = legs[f.optString("sender")]
                // An absent or empty sdpMid becomes null for the candidate handlers.
                val mid = f.optString("sdpMid").ifEmpty { null }
                // With no engine or no leg for the sender, SDP and candidate frames are dropped
                // rather than queued, so await never sees them.
                when (f.optString("type")) {
                    "CALL_OFFER" -> { offers.incrementAndGet(); call?.handleRemoteOffer(f.getString("sdp")) }
                    "CALL_ANSWER" -> call?.handleRemoteAnswer(f.getString("sdp"))
                    "CALL_CANDIDATE" -> call?.handleRemoteCandidate(f.getString("candidate"), mid, f.optInt("sdpMLineIndex"))
                    "GROUP_CALL_OFFER" -> leg?.handleRemoteOffer(f.getString("sdp"))
                    "GROUP_CALL_ANSWER" -> leg?.handleRemoteAnswer(f.getString("sdp"))
                    "GROUP_CALL_CANDIDATE" -> leg?.handleRemoteCandidate(f.getString("candidate"), mid, f.optInt("sdpMLineIndex"))
                    else -> rest.add(f)
                }
            }
        }
    }

    /**
     * Sends to ME by default, the user the engine under test runs as.
     */
    fun send(type: String, payload: JSONObject = JSONObject(), to: String = ME) = peer.send(type, to, payload)

    /** The next frame of [type] (any type when null; others skipped) that meets [cond]. */
    fun await(type: String?, ms: Long = 10_000, cond: (JSONObject) -> Boolean = { true }): JSONObject {
        // The deadline is fixed once, so skipped frames count toward the same timeout.
        val end = System.currentTimeMillis() + ms
        while (true) {
            // Frames that do not match are taken off the queue and lost to later awaits. The 1 ms
            // floor keeps polling past the deadline until the queue is empty and null ends in the
            // AssertionError.
            val f = rest.poll(maxOf(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)
                ?: throw AssertionError("no $type frame for $uuid")
            if ((type == null || f.optString("type") == type) && cond(f)) return f
        }
    }

    /** This user's 1:1 engine, answering (or offering to) [to]. */
    fun engine(asCaller: Boolean, to: String = ME) = NorritixCallClient().also { c ->
        call?.stop(); connected = false; rest.clear()
        // The old engine was stopped and queued frames cleared just above, so a fresh engine never
        // sees the previous call's frames. Its outgoing SDP and candidates go out through this
        // peer to [to].
        c.onLocalSignal = { t, p -> peer.send(t, to, p) }
        c.onConnected = { connected = true }
        c.onRemoteCamera = { remoteCamera = it }
        call = c
        c.start(asCaller, false, emptyList())
    }

    /** This user's mesh leg to [to] in group call [gid]. */
    fun leg(to: String, gid: Int) = legs.remove(to)?.stop().let { legUp.remove(to) }.let { GroupPeerConnection(media ?: GroupCallMedia(false).also { media = it }, to, uuid < to).also { l ->
        l.onLocalSignal = { v, d -> peer.send(v, to, d.put("groupId", gid)) }
        // legUp for [to] was cleared when any older leg was replaced, so it reports only this
        // leg's connection.
        l.onConnected = { legUp.add(to) }
        // The leg is registered before it starts, so the frame thread can already route the other
        // side's answer and candidates to it; the uuid < to flag gives two Remotes linked to each
        // other opposite values.
        legs[to] = l
        l.start(emptyList())
    } }

}

/** Collects [ChatManager.notices] from the start of the test JVM. */
private val notices = collected(ChatManager.notices)

/**
 * Group calls are logged under a "group-<id>" key, as the group tests check.
 */
private fun history(key: String, kind: HistoryKind) =
    eventually(what = "$kind of $key") { HistoryStore.events.value.any { it.norritixId == key && it.kind == kind } }

/**
 * The groupId payload most group frames carry; callers chain further fields onto it.
 */
private fun g(gid: Int) = JSONObject().put("groupId", gid)
/**
 * A set, so the order of participants in a frame does not matter to the checks.
 */
private fun ids(a: JSONArray) = (0 until a.length()).map { a.getString(it) }.toSet()

/** 1:1 calls through [CallManager] with Bob's own engine on the stand-in; the CALL_ACCEPT / CALL_CANCEL
 *  windows of [handleSignal]; escalation to a mesh. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class CallTest {
    companion object {
        private val bob: Remote; private val carol: Remote; private val me2: Remote
        init {
            // Friendships exist on the server before the engine starts; the eventually below waits
            // until both show up in FriendManager.
            TestSupport.befriend(ME, BOB); TestSupport.befriend(ME, CAROL)
            TestSupport.startEngine()
            // Reading notices.size initialises the top-level collector, so it is collecting before
            // any test here posts a notice.
            notices.size
            bob = Remote(BOB); carol = Remote(CAROL); me2 = Remote(ME, "dev-me-2")
            eventually(what = "friends") { FriendManager.friends.value.size == 2 }
        }
        private val carolP = SouverainsApi.NorritixProfile(CAROL, "Carol")
    }

    /** Rings Bob and brings the call up with Bob's own engine; connected on both sides. */
    private fun connect() {
        // Bob's engine must exist before the call comes up, because offers and candidates that
        // arrive while call is null are dropped.
        bob.engine(asCaller = false)
        CallManager.startCall(BOB, "Bob")
        bob.await("CALL_REQUEST")
        bob.send("CALL_ACCEPT")
        // CALL_ACCEPT_ACK confirms Bob's accept; both engines then get up to 20 s to connect.
        bob.await("CALL_ACCEPT_ACK")
        eventually(20_000, "connected") { CallManager.active.value?.connected == true && bob.connected }
    }

    @Test @Order(1)
    fun `no answer in 45 s cancels the ring with a notice, not an earlier ring's timer, and a second caller meanwhile is busy`() {
        CallManager.startCall(BOB, "Bob"); bob.await("CALL_REQUEST")
        bob.send("CALL_REJECT")
        eventually(what = "rejected") { CallManager.outgoing.value == null }
        // Ringing again 3 s later means a stale 45 s timer from the first ring would fire about 42
        // s into the second ring, and the elapsed-time check below would catch it.
        Thread.sleep(3_000)
        val rung = System.currentTimeMillis()
        CallManager.startCall(BOB, "Bob")
        assertFalse(bob.await("CALL_REQUEST").getBoolean("video"))
        carol.send("CALL_REQUEST")
        carol.await("CALL_REJECT")
        carol.send("GROUP_CALL_REQUEST", g(5).put("groupName", "G"))
        assertEquals(5, carol.await("GROUP_CALL_REJECT").getInt("groupId"))
        // The 50 s wait leaves a margin past the 45 s no-answer timeout.
        bob.await("CALL_CANCEL", 50_000)
        assertTrue(System.currentTimeMillis() - rung >= 45_000, "cut short by the first ring's timer")
        eventually(what = "no answer") { CallManager.outgoing.value == null && "No answer from Bob" in notices }
    }

    @Test @Order(2)
    fun `a call connects over WebRTC, signals mute, hold and screen, and ends from the peer`() {
        connect()
        history(BOB, HistoryKind.AUDIO_OUT)
        // Each local change goes to Bob as its own frame: muted true, held true, then held false
        // on resume.
        CallManager.toggleMute()
        assertTrue(bob.await("CALL_MUTE").getBoolean("muted"))
        CallManager.systemHold(true)
        assertTrue(bob.await("CALL_HOLD").getBoolean("held"))
        CallManager.resumeFromHold()
        assertFalse(bob.await("CALL_HOLD").getBoolean("held"))
        // Bob's frames set the three remote flags on my side.
        bob.send("CALL_MUTE", JSONObject().put("muted", true))
        bob.send("CALL_HOLD", JSONObject().put("held", true))
        bob.send("CALL_SCREEN", JSONObject().put("screen", true))
        eventually(what = "remote state") {
            CallManager.remoteMuted.value && CallManager.remoteOnHold.value && CallManager.remoteScreenSharing.value
        }
        CallManager.toggleCamera()            // no camera here: it stays off
        assertFalse(CallManager.cameraOn.value)
        // switchCamera returns null here and still stores the chosen name in Identity.
        assertNull(CallManager.switchCamera("Cam X"))
        assertEquals("Cam X", Identity.cameraName())
        bob.send("CALL_END")
        // After the peer's CALL_END, both the active call and the engine client are cleared.
        eventually(what = "ended") { CallManager.active.value == null && CallManager.client == null }
    }

    @Test @Order(3)
    fun `missed, rejected, taken elsewhere and unconfirmed calls, and the CALL_ACCEPT and CALL_CANCEL windows`() {
        // Bob rings with video, so a ring he cancels is logged as MISSED_VIDEO.
        fun ring() { bob.send("CALL_REQUEST", JSONObject().put("video", true)); eventually(what = "ring") { CallManager.incoming.value != null } }
        ring()
        assertEquals("Bob", CallManager.incoming.value!!.name)
        bob.send("CALL_CANCEL")
        history(BOB, HistoryKind.MISSED_VIDEO)
        eventually(what = "missed") { CallManager.incoming.value == null && "Missed video call from Bob" in notices }

        // A rejected ring's prefetched credentials are not reused by my next call.
        TestSupport.server.iceServers += JSONObject().put("urls", "turn:127.0.0.1:3478").put("username", "u1").put("credential", "c")
        ring(); eventually(what = "prefetched") { CallManager.iceServers?.firstOrNull()?.username == "u1" }
        CallManager.rejectIncoming()
        // Rejecting answers Bob and tells my other device the ring was handled.
        bob.await("CALL_REJECT"); me2.await("CALL_TAKEN")
        // If my next call reused the prefetch, it would still show u1 instead of the server's new
        // u2.
        TestSupport.server.iceServers[0].put("username", "u2")
        CallManager.startCall(CAROL, "Carol"); carol.await("CALL_REQUEST")
        eventually(what = "fresh credentials") { CallManager.iceServers?.firstOrNull()?.username == "u2" }
        CallManager.cancelOutgoing(); carol.await("CALL_CANCEL")
        // Later calls get an empty ICE list again.
        TestSupport.server.iceServers.clear()
        // A TAKEN from my other device ends the ring here without an answer from me.
        ring(); me2.send("CALL_TAKEN")
        eventually(what = "taken elsewhere") { CallManager.incoming.value == null }

        // Accepted, but the caller cancels before confirming: dropped with a notice.
        ring(); CallManager.acceptIncoming()
        bob.await("CALL_ACCEPT"); me2.await("CALL_TAKEN")
        // The call is logged as VIDEO_IN at accept, before Bob confirms.
        history(BOB, HistoryKind.VIDEO_IN)
        bob.send("CALL_CANCEL")
        eventually(what = "aborted") { CallManager.active.value == null && "Bob cancelled the call" in notices }
        // Once confirmed, a late cancel leaves the call up.
        ring(); CallManager.acceptIncoming(); bob.await("CALL_ACCEPT")
        // The mute sent after the cancel still reaching my state proves the confirmed call ignored
        // the cancel.
        bob.send("CALL_ACCEPT_ACK"); bob.send("CALL_CANCEL"); bob.send("CALL_MUTE", JSONObject().put("muted", true))
        eventually(what = "mute after cancel") { CallManager.remoteMuted.value }
        assertEquals(BOB, CallManager.active.value?.norritixId)
        CallManager.endActive(); bob.await("CALL_END")

        CallManager.startCall(BOB, "Bob"); bob.await("CALL_REQUEST")
        // A reject of my outgoing ring is reported as busy.
        bob.send("CALL_REJECT")
        eventually(what = "busy") { CallManager.outgoing.value == null && "Bob is busy" in notices }

        // A cancelled ring answered within two minutes gets the cancel again; an older one gets nothing.
        CallManager.startCall(BOB, "Bob"); bob.await("CALL_REQUEST")
        CallManager.cancelOutgoing(); bob.await("CALL_CANCEL")
        bob.send("CALL_ACCEPT"); bob.await("CALL_CANCEL")
        // Backdating the record to 121 s puts it one second past the two-minute window.
        onMain { CallManager.recentCallCancels[BOB] = System.currentTimeMillis() - 121_000 }
        // Ringing Carol keeps me busy, so Bob's next request is rejected.
        CallManager.startCall(CAROL, "Carol"); carol.await("CALL_REQUEST")
        bob.send("CALL_ACCEPT"); bob.send("CALL_REQUEST")
        // await(null) takes the very next frame, which proves the old accept got no cancel before
        // the CALL_REJECT.
        assertEquals("CALL_REJECT", bob.await(null).getString("type"))
        CallManager.cancelOutgoing()
    }

    @Test @Order(4)
    fun `adding people - the peer confirms and the mesh rings them, the host keeps it when the peer leaves`() {
        connect()
        // Three more would make five with Bob and me, one over the limit of four.
        assertEquals("A call can have at most 4 people", CallManager.addParticipants(List(3) { carolP }))
        assertNull(CallManager.addParticipants(listOf(carolP)))
        // A second add is refused while the first still waits for Bob's confirmation.
        assertEquals("Still adding…", CallManager.addParticipants(listOf(carolP)))
        val esc = bob.await("CALL_ESCALATE")
        val gid = esc.getInt("groupId")
        // The escalation lists me, Bob and the person being added, under a new groupId.
        assertEquals(setOf(ME, BOB, CAROL), ids(esc.getJSONArray("participants")))
        // Only after Bob's ACK does the mesh ring Carol as an ad hoc group call.
        bob.send("CALL_ESCALATE_ACK", g(gid))
        val ring = carol.await("GROUP_CALL_REQUEST")
        assertTrue(ring.getBoolean("adhoc")); assertEquals(gid, ring.getInt("groupId"))
        // Carol's leg to me exists before she accepts, so my offer to her is not dropped.
        carol.leg(ME, gid)
        carol.send("GROUP_CALL_ACCEPT", g(gid).put("text", "Carol"))
        eventually(20_000, "mesh leg") { CAROL in GroupCallManager.connectedIds.value && ME in carol.legUp }

        bob.send("CALL_END")
        eventually(what = "mesh host") { CallManager.meshHost && GroupCallManager.session.value?.externalPeer == null }
        assertEquals(BOB, CallManager.active.value?.norritixId)
        // Carol was the last one left, so her leave ends both the call and the session.
        carol.send("GROUP_CALL_LEAVE", g(gid))
        eventually(what = "all over") { CallManager.active.value == null && GroupCallManager.session.value == null }
    }

    @Test @Order(5)
    fun `the peer escalation is confirmed in place, and an unconfirmed one falls back to ringing everyone`() {
        connect()
        // Bob proposes the escalation with his own group id 4242 and names Carol for me.
        bob.send("CALL_ESCALATE", g(4242).put("participants", JSONArray(listOf(BOB, ME, CAROL)))
            .put("participantNames", JSONObject().put(CAROL, "Carol")))
        assertEquals(4242, bob.await("CALL_ESCALATE_ACK").getInt("groupId"))
        eventually(what = "joined mesh") {
            GroupCallManager.session.value?.let { it.adhoc && it.externalPeer == BOB && !it.isInitiator } == true
        }
        // Leaving the mesh also ends the 1:1 with Bob.
        GroupCallManager.leaveCall()
        bob.await("CALL_END")
        eventually(what = "left") { CallManager.active.value == null && GroupCallManager.session.value == null }

        connect()
        assertNull(CallManager.addParticipants(listOf(carolP)))
        bob.await("CALL_ESCALATE")
        bob.await("CALL_END", 20_000)
        assertTrue(bob.await("GROUP_CALL_REQUEST").getBoolean("adhoc"))
        carol.await("GROUP_CALL_REQUEST")
        assertNull(CallManager.active.value)
        GroupCallManager.leaveCall()
        bob.await("GROUP_CALL_LEAVE"); carol.await("GROUP_CALL_LEAVE")
    }

    /** (max bitrate, max framerate) of each encoding of my 1:1 engine's video sender. */
    private fun senderLimits() = (NorritixCallClient::class.java.getDeclaredField("pc").apply { isAccessible = true }
        .get(CallManager.client) as RTCPeerConnection).transceivers.first { it.receiver.track?.kind == "video" }
        .sender.parameters.encodings.map { it.maxBitrate to it.maxFramerate }

    @Test @Order(6)
    fun `a screen share goes onto the video sender and the peer is told, stop takes it off and restores the limits`() {
        connect()
        assertTrue(CallManager.startScreenShare(-1, isWindow = false))   // -1: the whole desktop
        assertTrue(bob.await("CALL_SCREEN").getBoolean("screen"))
        // The screen goes onto the video sender, so Bob sees a remote camera track.
        eventually(what = "screen reaches Bob") { bob.remoteCamera }
        // While sharing, the single encoding is capped at 2.5 Mbit/s and 15 fps.
        assertEquals(listOf(2_500_000 to 15.0), senderLimits())
        CallManager.stopScreenShare()
        assertFalse(bob.await("CALL_SCREEN").getBoolean("screen"))
        eventually(what = "screen gone at Bob") { !bob.remoteCamera }
        // After stopping, both limits are unset again.
        assertEquals(listOf(null to null), senderLimits())
        CallManager.endActive(); bob.await("CALL_END")
    }

    @Test @Order(7)
    fun `an offer that arrives while my engine is still starting is kept and connects`() {
        bob.send("CALL_REQUEST"); eventually(what = "ring") { CallManager.incoming.value != null }
        val gate = CountDownLatch(1)
        // The gate holds a disposal open, so my engine's start is stuck behind it.
        disposeWebrtc { gate.await(20, TimeUnit.SECONDS) }   // a disposal still running: my engine starts behind it
        CallManager.acceptIncoming(); bob.await("CALL_ACCEPT")
        eventually(what = "engine starting") { CallManager.client != null }
        // Bob is made the caller, so his offer arrives while my engine is still starting.
        bob.send("CALL_ACCEPT_ACK"); bob.engine(asCaller = true)
        // The early offer is kept instead of lost.
        eventually(what = "offer kept") { CallManager.earlyOffer != null }
        // Releasing the gate lets my engine finish starting and apply the kept offer.
        gate.countDown()
        eventually(20_000, "connected") { CallManager.active.value?.connected == true && bob.connected }
        CallManager.endActive(); bob.await("CALL_END")
    }

    @Test @Order(8)
    fun `an answerer whose share offer loses a collision offers it again`() {
        bob.send("CALL_REQUEST"); eventually(what = "ring") { CallManager.incoming.value != null }
        CallManager.acceptIncoming(); bob.await("CALL_ACCEPT")
        bob.send("CALL_ACCEPT_ACK"); val c = bob.engine(asCaller = true)
        eventually(20_000, "connected") { CallManager.active.value?.connected == true && bob.connected }
        bob.call = null   // my offer goes unanswered, as a caller in a collision ignores it
        var seen = bob.offers.get()
        // Sharing makes me, the answerer, send a new offer, which Bob's engine never sees.
        assertTrue(CallManager.startScreenShare(-1, isWindow = false))
        eventually(what = "my offer sent") { bob.offers.get() > seen }
        bob.call = c; seen = bob.offers.get()
        assertTrue(c.startScreenShare(-1, false))   // Bob's offer collides with mine and wins
        // A further offer from me shows my lost share offer was sent again after the collision.
        eventually(what = "offered again") { bob.offers.get() > seen }
        CallManager.endActive(); bob.await("CALL_END"); c.stop()
    }
}

/** Group calls and meeting rooms through [GroupCallManager], the members played by Peers with their own
 *  [GroupPeerConnection] legs; the roster rules of [handleGroupCallMessage]. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class GroupCallTest {
    companion object {
        /**
         * Two extra users, so a group can reach five members and test the limit of four.
         */
        private const val DAVE = "dddddddd-0000-0000-0000-000000000004"
        private const val EVE = "eeeeeeee-0000-0000-0000-000000000005"
        private val bob: Remote; private val carol: Remote; private val dave: Remote; private val eve: Remote
        private val me2: Remote
        init {
            TestSupport.server.addUser(DAVE, "Dave", "DAV004"); TestSupport.server.addUser(EVE, "Eve", "EVE005")
            // Only Bob is a friend; Carol, Dave and Eve take part as group members.
            TestSupport.befriend(ME, BOB)
            TestSupport.startEngine()
            // Starts the notice collector before any test here posts a notice.
            notices.size
            bob = Remote(BOB); carol = Remote(CAROL); dave = Remote(DAVE); eve = Remote(EVE); me2 = Remote(ME, "dev-me-2")
        }
    }

    /**
     * Creates the group as me and joins Bob and Carol, returning its group_id.
     */
    private fun group(endpoint: String, body: JSONObject): Int =
        TestSupport.api(endpoint, body.put("uuid", ME)).getInt("group_id").also { gid ->
            listOf(BOB, CAROL).forEach { TestSupport.api("join_group", JSONObject().put("uuid", it).put("group_id", gid)) }
        }

    /**
     * runBlocking because the member lookup suspends.
     */
    private fun notInCall() = runBlocking { GroupCallManager.groupMembersNotInCall() }.map { it.uuid }.toSet()

    @Test @Order(1)
    fun `a group call rings the members, builds roster and legs, announces, is busy past four and ends`() {
        val gid = group("create_group", JSONObject().put("name", "Team"))
        GroupCallManager.start(gid, "Team", video = false)
        assertEquals("Team", bob.await("GROUP_CALL_REQUEST").getString("groupName"))
        carol.await("GROUP_CALL_REQUEST")
        // Before anyone answers, both members count as not in the call.
        eventually(what = "members listed") { notInCall() == setOf(BOB, CAROL) }
        bob.leg(ME, gid)
        bob.send("GROUP_CALL_ACCEPT", g(gid).put("text", "Bob"))
        // My roster to Bob lists only the people already in: me and him.
        assertEquals(setOf(ME, BOB), ids(bob.await("GROUP_CALL_ROSTER").getJSONArray("participants")))
        // Bob's leg was built before his accept, so his side of the mesh can connect.
        eventually(20_000, "leg up") { BOB in GroupCallManager.connectedIds.value && ME in bob.legUp }
        assertEquals(setOf(CAROL), notInCall())

        assertFalse(bob.await("GROUP_CALL_MUTE").getBoolean("muted"))   // the newcomer is told my state
        GroupCallManager.toggleMute()
        assertTrue(bob.await("GROUP_CALL_MUTE").getBoolean("muted"))
        bob.send("GROUP_CALL_MUTE", g(gid).put("muted", true))
        bob.send("GROUP_CALL_CAMERA", g(gid).put("video", true))
        bob.send("GROUP_CALL_SCREEN", g(gid).put("screen", true))
        eventually(what = "announcements") {
            BOB in GroupCallManager.remoteMuted.value && GroupCallManager.remoteCameras.value[BOB] == true &&
                GroupCallManager.screenSharer.value == BOB
        }
        GroupCallManager.toggleCamera()
        eventually(what = "no camera") { "No camera responded" in notices }

        // Carol and Dave accept without legs and still count as participants. That makes three
        // besides me, four people in all.
        listOf(carol, dave).forEach { it.send("GROUP_CALL_ACCEPT", g(gid)) }
        eventually(what = "four in") { GroupCallManager.participants.value.size == 3 }
        // A fifth accept is turned away as busy.
        eve.send("GROUP_CALL_ACCEPT", g(gid))
        eve.await("GROUP_CALL_BUSY")
        assertEquals("A call can have at most 4 people",
            GroupCallManager.addParticipants(listOf(SouverainsApi.NorritixProfile(EVE, "Eve")), emptySet()))

        dave.send("GROUP_CALL_LEAVE", g(gid))
        eventually(what = "Dave gone") { GroupCallManager.participants.value.toSet() == setOf(BOB, CAROL) }
        // With Dave gone, Eve can be added; the second argument names the members already in the
        // call.
        assertNull(GroupCallManager.addParticipants(listOf(SouverainsApi.NorritixProfile(EVE, "Eve")), setOf(BOB, CAROL)))
        val add = eve.await("GROUP_CALL_REQUEST")
        assertTrue(add.getBoolean("adhoc")); assertEquals("Eve", add.getJSONObject("participantNames").getString(EVE))

        // Leaving sends LEAVE to the two in the call and to Eve, who is still only ringing.
        GroupCallManager.leaveCall()
        listOf(bob, carol, eve).forEach { it.await("GROUP_CALL_LEAVE") }
        assertNull(GroupCallManager.session.value)
        bob.send("GROUP_CALL_ACCEPT", g(gid))      // a late answer to my cancelled ring gets a quiet LEAVE
        bob.await("GROUP_CALL_LEAVE")

        // Rejects shrink the ring; the last one ends the call.
        GroupCallManager.start(gid, "Team", video = false)
        bob.await("GROUP_CALL_REQUEST"); carol.await("GROUP_CALL_REQUEST")
        bob.send("GROUP_CALL_REJECT", g(gid))
        // Bob's reject only takes him off the invited list; Carol still rings, so the call stays.
        eventually(what = "Bob out") { BOB !in GroupCallManager.invited }
        assertNotNull(GroupCallManager.session.value)
        carol.send("GROUP_CALL_REJECT", g(gid))
        // The last reject leaves no one in or ringing, so the call ends.
        eventually(what = "all rejected") { GroupCallManager.session.value == null }
    }

    @Test @Order(2)
    fun `incoming group calls - missed, rejected, taken elsewhere, accepted - and the roster rules`() {
        fun ring(gid: Int) {
            // Bob rings with the group name and his own name as text.
            bob.send("GROUP_CALL_REQUEST", g(gid).put("groupName", "Team").put("text", "Bob"))
            eventually(what = "ring") { GroupCallManager.incoming.value?.groupId == gid }
        }
        ring(70)
        // While a group call rings, a 1:1 request from Carol is rejected.
        carol.send("CALL_REQUEST"); carol.await("CALL_REJECT")
        bob.send("GROUP_CALL_LEAVE", g(70))
        history("group-70", HistoryKind.MISSED_GROUP)
        assertNull(GroupCallManager.incoming.value)
        // Rejecting answers Bob and tells my other device.
        ring(70); GroupCallManager.rejectIncoming()
        bob.await("GROUP_CALL_REJECT"); me2.await("GROUP_CALL_TAKEN")
        ring(70); me2.send("GROUP_CALL_TAKEN", g(70))
        eventually(what = "taken elsewhere") { GroupCallManager.incoming.value == null }

        // The ringer leaves before its roster came: the call is dropped with a notice.
        ring(71); GroupCallManager.acceptIncoming()
        // My accept carries my own name as text.
        assertEquals("Me", bob.await("GROUP_CALL_ACCEPT").getString("text"))
        bob.send("GROUP_CALL_LEAVE", g(71))
        eventually(what = "aborted") { GroupCallManager.session.value == null && "Bob cancelled the group call" in notices }

        ring(72); GroupCallManager.acceptIncoming(); bob.await("GROUP_CALL_ACCEPT")
        bob.leg(ME, 72); carol.leg(ME, 72)
        bob.send("GROUP_CALL_ROSTER", g(72).put("participants", JSONArray(listOf(BOB, ME, CAROL))))
        eventually(20_000, "legs up") { GroupCallManager.connectedIds.value == setOf(BOB, CAROL) }
        // An outsider's roster is ignored; a member's merges; the initiator's replaces.
        dave.send("GROUP_CALL_ROSTER", g(72).put("participants", JSONArray(listOf(DAVE, EVE))))
        // Dave's mute comes after his roster, so once it shows, his roster has been handled too,
        // and the roster check below can run.
        dave.send("GROUP_CALL_MUTE", g(72).put("muted", true))
        eventually(what = "outsider handled") { DAVE in GroupCallManager.remoteMuted.value }
        assertEquals(setOf(ME, BOB, CAROL), GroupCallManager.roster.toSet())
        carol.send("GROUP_CALL_ROSTER", g(72).put("participants", JSONArray(listOf(CAROL, DAVE))))
        eventually(what = "merged") { DAVE in GroupCallManager.roster }
        bob.send("GROUP_CALL_ROSTER", g(72).put("participants", JSONArray(listOf(BOB))))
        eventually(what = "replaced") { GroupCallManager.roster.toSet() == setOf(ME, BOB) }
        // A BUSY from the initiator ends my session with a full notice.
        bob.send("GROUP_CALL_BUSY", g(72))
        eventually(what = "full") { GroupCallManager.session.value == null && "The group call is full" in notices }
    }

    @Test @Order(3)
    fun `a meeting room opens as a lobby, joining announces presence and invites, leaving ends it`() {
        // Meeting times are in seconds, and the meeting runs for one hour.
        val now = System.currentTimeMillis() / 1000
        val gid = group("create_meeting", JSONObject().put("name", "Standup").put("meeting_start", now).put("meeting_end", now + 3600))
        // meeting_present as Bob sees the group on the server.
        fun present() = TestSupport.serverGroup(BOB, gid)!!.getInt("meeting_present")
        // Opening only shows the lobby: not joined and no presence counted.
        GroupCallManager.openMeeting(gid, "Standup")
        assertEquals(false, GroupCallManager.session.value?.meetingJoined)
        eventually(what = "members") { BOB in GroupCallManager.memberNames.value }
        assertEquals(0, present())
        // Joining tells my other device, rings Bob with the meeting flag and counts me present.
        GroupCallManager.joinMeeting()
        me2.await("GROUP_CALL_TAKEN") { it.optInt("groupId") == gid && it.getBoolean("meeting") }
        assertTrue(bob.await("GROUP_CALL_REQUEST").getBoolean("meeting"))
        eventually(what = "present") { present() == 1 }
        bob.leg(ME, gid)
        bob.send("GROUP_CALL_REQUEST", g(gid).put("meeting", true).put("text", "Bob"))
        assertTrue(bob.await("GROUP_CALL_ACCEPT").getBoolean("meeting"))
        eventually(20_000, "leg up") { BOB in GroupCallManager.connectedIds.value }
        // Leaving tells Bob and takes my presence back to zero.
        GroupCallManager.leaveCall()
        bob.await("GROUP_CALL_LEAVE")
        eventually(what = "presence ended") { present() == 0 }
        assertNull(GroupCallManager.session.value)
    }

    @Test @Order(4)
    fun `a member turned away as busy no longer holds the call open`() {
        // Five members, so Eve is one past the limit of four.
        val gid = group("create_group", JSONObject().put("name", "Five"))
        listOf(DAVE, EVE).forEach { TestSupport.api("join_group", JSONObject().put("uuid", it).put("group_id", gid)) }
        GroupCallManager.start(gid, "Five", video = false)
        // Only rings of this group count, so leftover frames from earlier tests are skipped.
        listOf(bob, carol, dave, eve).forEach { it.await("GROUP_CALL_REQUEST") { f -> f.getInt("groupId") == gid } }
        listOf(bob, carol, dave).forEach { it.send("GROUP_CALL_ACCEPT", g(gid)) }
        eventually(what = "four in") { GroupCallManager.participants.value.size == 3 }
        eve.send("GROUP_CALL_ACCEPT", g(gid)); eve.await("GROUP_CALL_BUSY")
        // Once the three who got in leave, Eve, turned away earlier, must not keep the call open.
        listOf(bob, carol, dave).forEach { it.send("GROUP_CALL_LEAVE", g(gid)) }
        eventually(what = "call over") { GroupCallManager.session.value == null }
    }
}
