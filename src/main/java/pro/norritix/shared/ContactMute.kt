/*
 * Records which contacts and groups are muted in a Prefs store and answers whether one is. A local
 * change goes through set, which stores it and passes it on to DeviceSync. A change from another
 * device comes in through applyRemote and is only stored, so it is not sent back out.
 */
package pro.norritix.shared

/**
 * Muted contacts (norritixId) and groups (group key): an incoming call from them rings silently.
 * Persisted in the local preferences and kept in step across the account's devices.
 */
object ContactMute {

    private const val TAG = "ContactMute"

    private val prefs by lazy { Prefs("contactMute") }

    /**
     * A null or empty key is never muted; any other key counts as muted only while it is stored as
     * true.
     */
    fun isMuted(key: String?): Boolean = !key.isNullOrEmpty() && prefs.getBoolean(key, false)

    /** Mute or unmute [key] here, and tell my other devices. */
    fun set(key: String, muted: Boolean) {
        store(key, muted)
        DeviceSync.sendMute(key, muted)
    }

    /** The mute of [key] changed on another of my devices. */
    fun applyRemote(key: String, muted: Boolean) = store(key, muted)

    private fun store(key: String, muted: Boolean) {
        // Unmuting removes the entry instead of storing false, so only muted keys stay in the
        // store.
        if (muted) prefs.put(key, true) else prefs.remove(key)
        Log.i(TAG, "${key.take(14)} muted=$muted")
    }
}
