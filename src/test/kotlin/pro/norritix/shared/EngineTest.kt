/*
 * A single test walks through Engine's lifecycle against the local server. Start without a profile
 * must not connect. startEngine connects and routes a peer's presence frame into FriendManager.
 * stop closes the socket, and a later start reconnects with the same identity.
 */
package pro.norritix.shared

import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import pro.norritix.shared.TestSupport.BOB
import pro.norritix.shared.TestSupport.ME
import pro.norritix.shared.TestSupport.eventually

/** Start and stop. */
class EngineTest {
    @Test
    fun `nothing starts without a profile, start connects and routes, stop closes and a later start reconnects`() {
        TestSupport.server
        Engine.start()
        // Gives a connection time to appear if start wrongly opened one.
        Thread.sleep(500)
        assertFalse(TestSupport.isConnected(ME), "no profile: no socket")

        // The friendship exists before the engine starts, so the first friends load includes BOB.
        TestSupport.befriend(ME, BOB)
        TestSupport.startEngine()
        eventually(what = "friends loaded") { FriendManager.friendIds.value.contains(BOB) }
        val bob = Peer(BOB)
        bob.send("PRESENCE_CHANGED", ME, JSONObject().put("uuid", BOB).put("online", true))
        eventually(what = "frame routed") { BOB in FriendManager.onlineIds.value }

        Engine.stop()
        eventually(what = "socket closed") { !TestSupport.isConnected(ME) }
        // Started again without startEngine; the profile from the earlier start lets it reconnect.
        Engine.start()
        eventually(what = "reconnected") { TestSupport.isConnected(ME) }
        assertEquals(ME, Identity.norritixId())
    }
}
