/*
 * Supplies the folder that every on-disk store here is built under, and a log writer that prints
 * timestamped lines to standard output.
 */
package pro.norritix.shared

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Desktop host services: the app data directory and the one log sink.
 */
object DesktopPlatform {

    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")

    /**
     * App data directory, from the setting `norritix.dataDir` (system property, else the
     * `NORRITIX_DATA_DIR` environment variable, else `.norritix` under the user's home), so two
     * clients and the tests can run side by side. Read and created on first use.
     */
    val dataDir: File by lazy {
        // A blank system property is skipped like a missing one, so an empty value falls through
        // to the environment variable and then to the home folder.
        val path = System.getProperty("norritix.dataDir")?.takeIf { it.isNotBlank() }
            ?: System.getenv("NORRITIX_DATA_DIR")?.takeIf { it.isNotBlank() }
            ?: File(System.getProperty("user.home"), ".norritix").path
        File(path).apply { mkdirs() }
    }

    /** Write one line per call: time, [tag], message and, when given, the throwable. */
    fun log(tag: String, msg: String, t: Throwable? = null) {
        val line = "${LocalDateTime.now().format(stamp)} [$tag] $msg" + (t?.let { " — $it" } ?: "")
        // The lock keeps whole lines from interleaving when several threads log at once; the line
        // is formatted before the lock is taken.
        synchronized(this) { println(line) }
    }
}
