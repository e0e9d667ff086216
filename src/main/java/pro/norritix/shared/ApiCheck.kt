package pro.norritix.shared

import java.security.SecureRandom
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

import kotlinx.coroutines.runBlocking

import org.bouncycastle.math.ec.rfc7748.X25519
import org.json.JSONObject

/**
 * Manual smoke check of the desktop client, printing each result:
 *  1. human_challenge returns id + tiles.
 *  2. check_peer reports `stale` for an unknown uuid.
 *  3. E2EE pair key is symmetric and an AES-GCM round trip works.
 *  4. Fixed-key derivation vectors.
 *  5. Whether DPAPI key wrapping is available on this host.
 *  6. Device-link seal/open round trip and the QR url.
 */
fun main() = runBlocking {
    // Prints the endpoint every later call goes to, so a failure can be matched to a host.
    println("base = ${SouverainsApi.base}")

    // 1. Human challenge
    val hc = SouverainsApi.humanChallenge()
    if (hc.isSuccess) {
        // Cannot throw here, since isSuccess was checked first.
        val (id, tiles) = hc.getOrThrow()
        println("human_challenge OK: id=${id.take(8)}… tiles=${tiles.size}")
    } else {
        println("human_challenge FAILED: ${hc.exceptionOrNull()?.message}")
    }

    // 2. check_peer on an unknown uuid
    val stale = SouverainsApi.identityStale("00000000-0000-0000-0000-000000000000")
    println("check_peer(random uuid) → stale=$stale (expected true)")

    // 3. E2EE round-trip
    val a = ByteArray(X25519.SCALAR_SIZE).also { X25519.generatePrivateKey(SecureRandom(), it) }
    val b = ByteArray(X25519.SCALAR_SIZE).also { X25519.generatePrivateKey(SecureRandom(), it) }
    val pa = ByteArray(X25519.POINT_SIZE).also { X25519.generatePublicKey(a, 0, it, 0) }
    val pb = ByteArray(X25519.POINT_SIZE).also { X25519.generatePublicKey(b, 0, it, 0) }
    // Each side passes its own uuid first, and the two differ in letter case; the expected true
    // means the key must not depend on that order or case.
    val ka = E2ee.deriveKey(a, pb, "A-UUID", "b-uuid")!!
    val kb = E2ee.deriveKey(b, pa, "b-uuid", "A-UUID")!!
    println("pair key symmetric: ${ka.encoded.contentEquals(kb.encoded)} (expected true)")

    // 12 bytes is the standard GCM nonce size. The same nonce is reused with kb, so decryption
    // only succeeds if ka and kb are interchangeable.
    val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, ka, GCMParameterSpec(128, nonce))
    val plain = "hello from windows".encodeToByteArray()
    val ct = cipher.doFinal(plain)
    val dec = Cipher.getInstance("AES/GCM/NoPadding")
    dec.init(Cipher.DECRYPT_MODE, kb, GCMParameterSpec(128, nonce))
    // A tag mismatch throws here and aborts the whole run.
    val round = dec.doFinal(ct)
    println("round trip: '${round.decodeToString()}'")

    // 4. Fixed-key vectors: derive with constant keys for several uuid pairs
    //    and flag the expected key.
    val vSelf = ByteArray(X25519.SCALAR_SIZE) { 0x11 }
    val vPeer = ByteArray(X25519.SCALAR_SIZE) { 0x22 }
    val vPub = ByteArray(X25519.POINT_SIZE).also { X25519.generatePublicKey(vPeer, 0, it, 0) }
    // Both keys are constant, so any difference between the printed lines comes only from how the
    // uuid strings are fed into derivation.
    listOf("aaaa" to "bbbb", "a".repeat(32) to "b".repeat(32),
        "aaaaaaaa-aaaa-aaaa-aaaa-aaaaaaaaaaaa" to
        "bbbbbbbb-bbbb-bbbb-bbbb-bbbbbbbbbbbb").forEach { (u1, u2) ->
        val k = E2ee.deriveKey(vSelf, vPub, u1, u2)!!.encoded
        val hex = k.joinToString("") { "%02x".format(it) }
        println("vector uuids '$u1'/'$u2' → $hex ${if (hex == "db653870a3456fb44f2841650180174dff9feb63cdecb1a26d6d7af76dcfd764") "MATCH" else ""}")
    }

    // 5. Key wrapping availability
    println("DPAPI wrap available on this host: ${KeyWrap.available}")

    // 6. Device link: QR payload + local seal/open round-trip.
    val session = DeviceLink.newSession()
    val payload = JSONObject()
        .put("peerId", "a".repeat(32))
        .put("name", "Phone")
        .put("peerCode", "ABC123")
        .put("aboutMe", "")
        .put("e2eePriv", Base64.getEncoder().encodeToString(vSelf))
    val blob = DeviceLink.seal(session.code, session.pub, payload)
    // A null result makes the check print false instead of throwing.
    val decoded = DeviceLink.openForCheck(session, blob)
    println("device link round trip: ${decoded?.name == "Phone" && decoded.norritixCode == "ABC123"} (expected true); QR = ${session.qrUrl.take(60)}…")
}
