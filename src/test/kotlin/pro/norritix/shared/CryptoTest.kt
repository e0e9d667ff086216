/*
 * Exercises crypto helpers without a server or engine: KeyWrap reports itself unavailable and
 * returns null. DeviceLink seals a JSON identity to a session's code and public key, and that blob
 * opens only with that same session and intact. E2ee.deriveKey must refuse a bad peer public key.
 */
package pro.norritix.shared

import java.security.SecureRandom
import java.util.Base64
import org.bouncycastle.math.ec.rfc7748.X25519
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** Key wrap, device link, and the E2EE pair-key derivation rules. */
class CryptoTest {
    /**
     * A fresh random 32-byte X25519 private key.
     */
    private fun priv() = ByteArray(32).also { X25519.generatePrivateKey(SecureRandom(), it) }

    @Test
    fun `key wrap is unavailable and null off Windows`() {
        assertFalse(KeyWrap.available)
        assertNull(KeyWrap.wrap(byteArrayOf(1, 2, 3)))
        assertNull(KeyWrap.unwrap(byteArrayOf(1, 2, 3)))
    }

    @Test
    fun `a sealed identity opens only with its own session`() {
        val s = DeviceLink.newSession()
        assertEquals(6, s.code.length)
        // The QR URL embeds the code and the public key as URL-safe base64 without padding.
        assertEquals("norritix://link?code=${s.code}&pub=${Base64.getUrlEncoder().withoutPadding().encodeToString(s.pub)}", s.qrUrl)
        val blob = DeviceLink.seal(s.code, s.pub, JSONObject().put("name", "Phone").put("peerCode", "ABC123"))
        val linked = DeviceLink.openForCheck(s, blob)!!
        // Opening maps the sealed "name" and "peerCode" into the linked record.
        assertEquals("Phone" to "ABC123", linked.name to linked.norritixCode)

        assertNull(DeviceLink.openForCheck(DeviceLink.newSession(), blob), "another session")
        val other = DeviceLink.newSession()
        assertNull(DeviceLink.openForCheck(s, DeviceLink.seal(other.code, s.pub, JSONObject())), "sealed with another code")
        // Changing one byte of the decoded blob must make opening fail.
        val raw = Base64.getDecoder().decode(blob).also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertNull(DeviceLink.openForCheck(s, Base64.getEncoder().encodeToString(raw)), "tampered")
    }

    @Test
    fun `no pair key from a bad public key`() {
        assertNull(E2ee.deriveKey(priv(), ByteArray(32), "a", "b"), "all-zero public key")
    }
}
