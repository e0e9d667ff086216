/*
 * Holds this identity's X25519 key pair, the peers' public keys and the pair-key derivation.
 * configure must run first. It loads or creates the private key file for the current id, fills
 * myPriv and myPubB64, and copies the pinned peer keys into memory; registration does nothing
 * while myPubB64 is unset. register publishes the public key once per system and id, remembering
 * each success in registeredPrefs. storeNorritixKey keeps peer keys both in memory and in
 * peerPrefs, and deriveKey turns a private key, a peer key and the two uuids into the shared AES
 * key.
 */
package pro.norritix.shared

import java.io.File
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.math.ec.rfc7748.X25519
import org.json.JSONObject

/**
 * End-to-end encryption keys: this identity's X25519 pair (kept under the data dir, the private
 * key wrapped with [KeyWrap] where it is available), its registration on each system
 * (`register_key`), the public keys the backend pinned for peers, and the pair-key derivation.
 */
object E2ee {

    private const val TAG = "NorritixE2ee"

    /**
     * SupervisorJob keeps one failed registration from cancelling the others launched on this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Pinned peer keys: lower-cased uuid → Base64 public key. */
    private val peerPrefs by lazy { Prefs("e2eePeers") }

    /** Which (system url, id) has my current public key registered. */
    private val registeredPrefs by lazy { Prefs("e2eeRegistered") }

    /**
     * In-memory copy of peerPrefs, filled by configure and kept in step by storeNorritixKey.
     */
    private val peerKeys = ConcurrentHashMap<String, String>()

    /**
     * Volatile, so a key set by configure on one thread is seen by register on another.
     */
    @Volatile
    private var myPriv: ByteArray? = null

    @Volatile
    private var myPubB64: String? = null

    /**
     * One file per norritix id, so a different identity reads or creates a different key; the
     * folder is created on each call.
     */
    private fun keyFile(norritixId: String): File =
        File(DesktopPlatform.dataDir, "e2ee").apply { mkdirs() }.resolve("$norritixId.json")

    /** Load (or create and save) this identity's key pair, and the pinned peer keys. */
    fun configure() {
        val me = Identity.norritixId()
        // With no identity there is nothing to key, and myPriv stays unset.
        if (me.isEmpty()) return
        // A missing file and an unreadable one both give null here; a new private key is then
        // generated and written over it.
        val priv = load(keyFile(me)) ?: ByteArray(X25519.SCALAR_SIZE).also {
            X25519.generatePrivateKey(SecureRandom(), it)
            save(keyFile(me), it)
        }
        // The public key is always recomputed from the private key, so only the private key is
        // stored.
        val pub = ByteArray(X25519.POINT_SIZE).also { X25519.generatePublicKey(priv, 0, it, 0) }
        myPriv = priv
        myPubB64 = Base64.getEncoder().encodeToString(pub)
        // Peer keys are merged into the map: entries already in memory are kept or overwritten,
        // never cleared here.
        peerPrefs.keys().forEach { peerKeys[it] = peerPrefs.getString(it) }
    }

    private fun load(file: File): ByteArray? = runCatching {
        // Returns null from load itself when no file exists, without the warning below.
        if (!file.exists()) return null
        val json = JSONObject(file.readText())
        val blob = Base64.getDecoder().decode(json.getString("priv"))
        // The wrapped flag written by save decides whether the stored bytes go through
        // KeyWrap.unwrap first.
        if (json.optBoolean("wrapped")) KeyWrap.unwrap(blob) else blob
    }.getOrNull().also { if (it == null && file.exists()) Log.w(TAG, "stored key unreadable — making a new one") }

    private fun save(file: File, priv: ByteArray) {
        // Without KeyWrap the raw private key is stored, with the flag false, so load reads it
        // back as is.
        val wrapped = if (KeyWrap.available) KeyWrap.wrap(priv) else null
        val json = JSONObject()
            .put("wrapped", wrapped != null)
            .put("priv", Base64.getEncoder().encodeToString(wrapped ?: priv))
        runCatching { file.writeText(json.toString()) }.onFailure { Log.w(TAG, "could not save the key", it) }
    }

    /** Publish my public key on the default system unless it is already registered there. */
    fun registerKeyIfNeeded() = register(null, Identity.norritixId())

    /** Publish my public key on [system]. */
    fun registerKeyOn(system: NorritixSystem) = register(system, system.norritixId)

    private fun register(system: NorritixSystem?, myId: String) {
        val pub = myPubB64 ?: return
        if (myId.isEmpty()) return
        // The flag pairs the system URL, or SouverainsApi.base for the default system, with my id
        // there; for example, default id "u1" gives "<base>|u1".
        val flag = "${system?.url ?: SouverainsApi.base}|$myId"
        // The stored value is the public key that was registered, so a new key pair registers
        // again while an unchanged key is skipped.
        if (registeredPrefs.getString(flag) == pub) return
        scope.launch {
            SouverainsApi.registerKey(myId, pub, system)
                .onSuccess {
                    // Recorded only after the backend accepted the key; a failure leaves no flag,
                    // so the next call tries again.
                    registeredPrefs.put(flag, pub)
                    Log.i(TAG, "key registered on ${system?.id ?: "default"}")
                }
                .onFailure { Log.w(TAG, "register_key on ${system?.id ?: "default"} failed: ${it.message}") }
        }
    }

    /** Keep the public key the backend pinned for [uuid]. */
    fun storeNorritixKey(pubkeyB64: String, uuid: String) {
        val id = uuid.lowercase()
        // put returns the previous value, so the preference file is rewritten only when the key is
        // new or has changed.
        if (peerKeys.put(id, pubkeyB64) != pubkeyB64) peerPrefs.put(id, pubkeyB64)
    }

    /**
     * The AES key of a pair: X25519 shared secret, then HKDF-SHA256 over the two uuids
     * lower-cased and sorted, so both sides get the same key. Null on a bad key.
     */
    fun deriveKey(myPriv: ByteArray, peerPub: ByteArray, myUuid: String, peerUuid: String): SecretKey? = runCatching {
        val shared = ByteArray(X25519.POINT_SIZE)
        if (!X25519.calculateAgreement(myPriv, 0, peerPub, 0, shared, 0)) return null
        // Sorting makes the salt the same whichever side calls: ids "B2" and "a1" become "a1|b2"
        // on both sides.
        val (lo, hi) = listOf(myUuid.lowercase(), peerUuid.lowercase()).sorted()
        val out = ByteArray(32)
        HKDFBytesGenerator(SHA256Digest()).apply {
            init(HKDFParameters(shared, "$lo|$hi".encodeToByteArray(), INFO))
            generateBytes(out, 0, out.size)
        }
        // 32 bytes of HKDF output give an AES-256 key; an exception from the agreement or from
        // HKDF yields null through getOrNull.
        SecretKeySpec(out, "AES")
    }.getOrNull()

    private val INFO = "norritix-e2ee".encodeToByteArray()

    /** Forget the in-memory keys; [configure] loads them again. */
    fun clear() {
        // The private key bytes are zeroed before the reference is dropped, so this array no
        // longer holds the key.
        myPriv?.fill(0)
        myPriv = null
        myPubB64 = null
        peerKeys.clear()
    }
}
