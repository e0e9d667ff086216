package pro.norritix.shared

import com.sun.jna.platform.win32.Crypt32Util

/**
 * Seals key bytes with DPAPI for the current Windows user.
 *
 * Windows only (DPAPI). Elsewhere [available] is false and both calls return null.
 */
object KeyWrap {

    /** DPAPI is available on Windows only. */
    val available: Boolean get() = com.sun.jna.Platform.isWindows()

    /** DPAPI-protect [raw] for the current Windows user; null if unavailable or on failure. */
    fun wrap(raw: ByteArray): ByteArray? {
        // Without DPAPI this returns null instead of throwing.
        if (!available) return null
        // runCatching turns any DPAPI failure into null, so callers get no exception.
        return runCatching { Crypt32Util.cryptProtectData(raw) }.getOrNull()
    }

    /** Recover the raw key from a blob produced by [wrap]; null if unavailable or the blob is foreign. */
    fun unwrap(blob: ByteArray): ByteArray? {
        if (!available) return null
        // A blob sealed for another user or machine fails here and yields null.
        return runCatching { Crypt32Util.cryptUnprotectData(blob) }.getOrNull()
    }
}
