/*
 * Carries an identity from an already linked device to a new one. The new device calls newSession
 * and shows its qrUrl. The other device reads the code and public key from it and calls seal. The
 * new device then passes the resulting blob, with its Session, to openForCheck. Both sides derive
 * the same AES key from an X25519 agreement plus the code, so the blob opens only with the
 * session's private key and the same code. A fresh ephemeral key and nonce are drawn for each
 * seal.
 */
package pro.norritix.shared

import java.net.URLEncoder
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.math.ec.rfc7748.X25519
import org.json.JSONObject

/**
 * Linking another device to this identity: the new device shows a QR code with a short code
 * and a fresh X25519 public key; the linked device seals the identity payload to it
 * (ephemeral X25519 + HKDF-SHA256 salted with the code + AES-GCM) into one Base64 blob.
 */
object DeviceLink {

    /**
     * 32 characters, so each of the 6 code characters has 32 choices and a session has 32^6, about
     * 1.07 billion, possible codes.
     */
    private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    private const val CODE_LENGTH = 6
    /**
     * Fixed HKDF info bytes; seal and openForCheck must use the same value, or their keys differ.
     */
    private val INFO = "norritix-device-link".encodeToByteArray()
    private val random = SecureRandom()

    /** One link session; [priv] stays on this device. */
    class Session(val code: String, val pub: ByteArray, val qrUrl: String, internal val priv: ByteArray)

    /** The identity carried by a sealed payload. */
    class Linked(val name: String, val norritixCode: String)

    fun newSession(): Session {
        val priv = ByteArray(X25519.SCALAR_SIZE).also { X25519.generatePrivateKey(random, it) }
        val pub = ByteArray(X25519.POINT_SIZE).also { X25519.generatePublicKey(priv, 0, it, 0) }
        // Each character is drawn independently from CODE_CHARS with the same SecureRandom used
        // for the keys.
        val code = String(CharArray(CODE_LENGTH) { CODE_CHARS[random.nextInt(CODE_CHARS.length)] })
        // URL-safe Base64 without padding turns the 32-byte key into 43 characters with no plus,
        // slash or equals sign, so it can sit in the query as is.
        val pubB64 = Base64.getUrlEncoder().withoutPadding().encodeToString(pub)
        val qrUrl = "norritix://link?code=${URLEncoder.encode(code, Charsets.UTF_8)}&pub=$pubB64"
        return Session(code, pub, qrUrl, priv)
    }

    private fun key(shared: ByteArray, code: String): SecretKeySpec {
        val out = ByteArray(32)
        HKDFBytesGenerator(SHA256Digest()).apply {
            // The code is the HKDF salt, so a blob sealed for one code cannot be opened by a
            // session holding another code, even with the right private key.
            init(HKDFParameters(shared, code.encodeToByteArray(), INFO))
            generateBytes(out, 0, out.size)
        }
        return SecretKeySpec(out, "AES")
    }

    /** Encrypt [payload] to the session ([code], [pub]): Base64 of ephemeral public key, nonce and ciphertext. */
    fun seal(code: String, pub: ByteArray, payload: JSONObject): String {
        // A new ephemeral key on every call means two seals of the same payload give different
        // blobs.
        val eph = ByteArray(X25519.SCALAR_SIZE).also { X25519.generatePrivateKey(random, it) }
        val ephPub = ByteArray(X25519.POINT_SIZE).also { X25519.generatePublicKey(eph, 0, it, 0) }
        val shared = ByteArray(X25519.POINT_SIZE)
        // A public key for which the agreement fails makes seal throw instead of producing a blob.
        require(X25519.calculateAgreement(eph, 0, pub, 0, shared, 0)) { "bad session key" }
        // 12 random bytes, the same length openForCheck slices back out of the blob.
        val nonce = ByteArray(12).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(shared, code), GCMParameterSpec(128, nonce))
        val ct = cipher.doFinal(payload.toString().encodeToByteArray())
        // Blob layout: the 32-byte ephemeral public key, the 12-byte nonce, then the ciphertext
        // with its 16-byte GCM tag appended. For a 100-byte payload that is 32 + 12 + 116 = 160
        // bytes before Base64.
        return Base64.getEncoder().encodeToString(
            ByteBuffer.allocate(ephPub.size + nonce.size + ct.size).put(ephPub).put(nonce).put(ct).array()
        )
    }

    /** Open [blob] with the session's private key; null when it does not open. */
    fun openForCheck(session: Session, blob: String): Linked? = runCatching {
        // Any failure is caught by runCatching and gives null: bad Base64, a blob too short to
        // slice, or a wrong key or code that makes the GCM tag check in doFinal fail.
        val raw = Base64.getDecoder().decode(blob)
        val ephPub = raw.copyOfRange(0, X25519.POINT_SIZE)
        val nonce = raw.copyOfRange(X25519.POINT_SIZE, X25519.POINT_SIZE + 12)
        val ct = raw.copyOfRange(X25519.POINT_SIZE + 12, raw.size)
        val shared = ByteArray(X25519.POINT_SIZE)
        // This return leaves openForCheck with null when the agreement fails.
        if (!X25519.calculateAgreement(session.priv, 0, ephPub, 0, shared, 0)) return null
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(shared, session.code), GCMParameterSpec(128, nonce))
        val json = JSONObject(cipher.doFinal(ct).decodeToString())
        // Missing fields come back as "", so a payload that decrypts but lacks name or peerCode
        // still gives a Linked, with empty strings.
        Linked(json.optString("name"), json.optString("peerCode"))
    }.getOrNull()
}
