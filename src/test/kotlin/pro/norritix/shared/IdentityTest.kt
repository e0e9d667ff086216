/*
 * Checks Identity in two ordered steps. First, profile fields persist as Prefs under the data dir,
 * with the avatar in its own file, through switching and clearing identities. Second, a profile
 * sync from my other device makes the engine re-read name, about and image from the server. The
 * first test runs before the engine starts.
 */
package pro.norritix.shared

import java.io.File
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import pro.norritix.shared.TestSupport.ME
import pro.norritix.shared.TestSupport.eventually

/** Profile persistence, switch/clear, and the `profile` sync from my other device. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class IdentityTest {
    private val avatar get() = File(DesktopPlatform.dataDir, "profile/avatar.b64")

    @Test @Order(1)
    fun `profile persists under the data dir, switch and clear reset it`() {
        // Touched only to initialise the shared test setup, including the data dir, before any
        // file is written.
        TestSupport.server
        // A profile stored before this run is reported from the start.
        File(DesktopPlatform.dataDir, "prefs").mkdirs()
        // A stored peerId alone makes hasProfileFlow report a profile as soon as it is read.
        File(DesktopPlatform.dataDir, "prefs/identity.json").writeText(JSONObject().put("peerId", "stored").toString())
        assertTrue(Identity.hasProfileFlow.value, "stored profile")
        // A null code is stored as "", as the reloaded peerCode shows.
        Identity.save("someone", "Ann", null)
        Identity.saveAboutMe("hi")
        // The image is written as given to profile/avatar.b64, not into the prefs.
        Identity.saveImageBase64("QUJD")
        Identity.saveHideLive(true)
        val device = Identity.deviceId()
        assertEquals("QUJD", avatar.readText())
        // A fresh Prefs reads back from disk, proving the values were persisted.
        val reloaded = Prefs("identity")
        assertEquals(listOf("someone", "Ann", "", "hi"), listOf("peerId", "name", "peerCode", "aboutMe").map(reloaded::getString))

        // Switching sets the new id and blanks name, code and about, and deletes the avatar. It
        // keeps hideLive and the device id; an empty id leaves no profile at all.
        Identity.switchIdentity("other")
        assertEquals(listOf("other", "", "", ""), listOf(Identity.norritixId(), Identity.name(), Identity.norritixCode(), Identity.aboutMe()))
        assertFalse(avatar.exists())
        assertTrue(Identity.hideLive() && Identity.deviceId() == device, "settings and device carry over")
        Identity.switchIdentity("")
        assertFalse(Identity.hasProfile() || Identity.hasProfileFlow.value)

        Identity.save("someone", "Ann", "C1")
        Identity.saveImageBase64("QUJD")
        // clearAll also drops settings such as hideLive, and the next deviceId() call yields a new
        // id.
        Identity.clearAll()
        assertFalse(Identity.hasProfile() || Identity.hasProfileFlow.value || avatar.exists() || Identity.hideLive())
        assertTrue(Identity.deviceId() != device, "fresh device id")
    }

    @Test @Order(2)
    fun `a profile sync from my other device re-reads the profile from the server`() {
        TestSupport.startEngine()
        Identity.saveName("Old name")
        Identity.saveAboutMe("old about")
        Identity.saveImageBase64("QUJD")
        // profileVersion rises by one when the re-read finishes. The server's values (name "Me",
        // empty about, no image) then replace the local edits made above.
        val v = DeviceSync.profileVersion.value
        Peer(ME, "other-device").send("DEVICE_SYNC", ME, JSONObject().put("syncKind", "profile"))
        eventually(what = "profile bumped") { DeviceSync.profileVersion.value == v + 1 }
        assertEquals("Me", Identity.name())
        assertEquals("", Identity.aboutMe())
        assertNull(Identity.imageBase64())
    }
}
