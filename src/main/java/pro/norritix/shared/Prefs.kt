/*
 * Gives each named store a JSON object in memory, backed by its own file. Reads come from the
 * object. Every put, remove or clear goes through change, which applies the edit and rewrites the
 * whole file under the same lock, so readers never see a half-applied edit. Two Prefs built with
 * the same name would each keep their own copy of the one file.
 */
package pro.norritix.shared

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONObject

/**
 * A named, persisted key/value store: one small JSON file per [name] under
 * `DesktopPlatform.dataDir/prefs`, written on every change.
 *
 * The file is opened on first access, so the data dir is resolved no earlier than that.
 */
class Prefs(private val name: String) {

    /**
     * Lazy, so constructing a Prefs touches neither DesktopPlatform.dataDir nor the disk.
     */
    private val file: File by lazy { File(DesktopPlatform.dataDir, "prefs").apply { mkdirs() }.resolve("$name.json") }

    /** The values, read from [file] on first access; a missing or unreadable file starts empty. */
    private val values: JSONObject by lazy {
        // A missing file starts an empty store without a warning; only a file that fails to parse
        // is logged.
        if (!file.exists()) JSONObject()
        else runCatching { JSONObject(file.readText()) }.getOrElse {
            Log.w("Prefs", "unreadable $name prefs — starting empty", it)
            JSONObject()
        }
    }

    /** The stored text, "" when absent. */
    @Synchronized fun getString(key: String): String = values.optString(key, "")
    /**
     * A stored value of another type, such as the string "true", goes through org.json's
     * conversion; anything it cannot convert gives the default.
     */
    @Synchronized fun getBoolean(key: String, default: Boolean): Boolean = values.optBoolean(key, default)
    @Synchronized fun getInt(key: String, default: Int): Int = values.optInt(key, default)

    fun put(key: String, value: String) = change { values.put(key, value) }
    fun put(key: String, value: Boolean) = change { values.put(key, value) }
    fun put(key: String, value: Int) = change { values.put(key, value) }

    @Synchronized fun contains(key: String): Boolean = values.has(key)
    fun remove(key: String) = change { values.remove(key) }

    /** A snapshot of the stored keys. */
    @Synchronized fun keys(): Set<String> = values.keySet().toSet()
    /**
     * The keys are copied into a list first, so removing them does not change the set being
     * iterated.
     */
    fun clear() = change { values.keySet().toList().forEach(values::remove) }

    /** Apply [block] and write the whole file (through a temp file, so a crash leaves the old one). */
    @Synchronized private fun change(block: () -> Unit) {
        // The edit is applied before saving, so if the write fails the change still lives in
        // memory but not on disk.
        block()
        runCatching {
            val tmp = File(file.parentFile, "$name.json.tmp")
            tmp.writeText(values.toString())
            // The atomic move replaces the file in one step; if the write or the move fails, the
            // old file stays and a temp file may be left behind.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }.onFailure { Log.w("Prefs", "could not save $name prefs", it) }
    }
}
