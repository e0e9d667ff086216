/*
 * Tracks the backends this device knows and builds NorritixSystem values for them on demand. start
 * must run first: it reads the stored array into others. Every lookup then builds fresh values
 * from that list plus the latest settings snapshot, so a changed snapshot shows up on the next
 * lookup. The default system is never stored; it is rebuilt from SouverainsApi.base and Identity
 * each time. refreshSystemState fetches new snapshots in the background, and setSystemSettings
 * saves them where build reads them.
 */
package pro.norritix.shared

import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The systems this device knows. The default system is built from [SouverainsApi.base] and
 * [Identity]; the other systems are persisted in the "systems" [Prefs] as a JSON array under
 * `others` (`id`, `name`, `url`, `norritixId`, `myName`, `active`), and each system's last
 * `/settings` snapshot under `settings.<id>`.
 */
object NorritixSystems {

    private const val TAG = "NorritixSystems"

    /** Id of the default (home) system. */
    const val DEFAULT_ID = "default"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val prefs by lazy { Prefs("systems") }

    /**
     * Volatile, so the list that start replaces is seen by readers on other threads; the list
     * itself is never changed in place.
     */
    @Volatile
    private var others: List<JSONObject> = emptyList()

    /** Load the registered systems. */
    fun start() {
        // A missing entry reads as "" and becomes an empty array, so a new device loads no systems
        // and logs no warning. Entries without an id, or using the default id, are dropped, so the
        // default system never appears twice.
        others = runCatching { JSONArray(prefs.getString("others").ifEmpty { "[]" }) }
            .getOrElse { Log.w(TAG, "unreadable systems — none loaded", it); JSONArray() }
            .let { arr -> (0 until arr.length()).mapNotNull { arr.optJSONObject(it) } }
            .filter { it.optString("id").isNotEmpty() && it.optString("id") != DEFAULT_ID }
        Log.i(TAG, "systems loaded: ${others.size} besides the default")
    }

    /**
     * An absent or unparsable snapshot gives null, and build then uses its fallbacks.
     */
    private fun snapshot(id: String): JSONObject? =
        prefs.getString("settings.$id").takeIf { it.isNotEmpty() }?.let { runCatching { JSONObject(it) }.getOrNull() }

    private fun build(id: String, url: String, norritixId: String, isDefault: Boolean, name: String, active: Boolean): NorritixSystem {
        val s = snapshot(id)
        // A URL that URI cannot parse gives an empty host instead of an exception.
        val host = runCatching { URI(url).host }.getOrNull().orEmpty()
        // The name comes from the snapshot's system_name, else the stored name, else the URL's
        // host, else "". With no snapshot and no stored name, for example, the name is the host
        // alone. An empty color_hex becomes null, and bluetoothDiscovery stays null unless the
        // snapshot has that key.
        return NorritixSystem(
            id = id,
            name = s?.optString("system_name").orEmpty().ifEmpty { name.ifEmpty { host } },
            url = url,
            norritixId = norritixId,
            isDefault = isDefault,
            colorHex = s?.optString("color_hex")?.ifEmpty { null },
            bluetoothDiscovery = if (s != null && s.has("bluetooth_discovery")) s.optBoolean("bluetooth_discovery") else null,
            active = active,
        )
    }

    /** The home system: [SouverainsApi.base] with my [Identity]. */
    fun defaultSystem(): NorritixSystem =
        build(DEFAULT_ID, SouverainsApi.base, Identity.norritixId(), true, "", defaultActive())

    /** False = the default system is switched off and is not queried. */
    fun defaultActive(): Boolean = Identity.souverainsActive()

    /**
     * Trailing slashes are trimmed from the URL, and a stored entry without an active field counts
     * as active.
     */
    private fun other(o: JSONObject): NorritixSystem =
        build(o.optString("id"), o.optString("url").trimEnd('/'), o.optString("norritixId"), false,
            o.optString("name"), o.optBoolean("active", true))

    /** The system of [id]; null for a null or unknown id. */
    fun byId(id: String?): NorritixSystem? = when (id) {
        null -> null
        // The default system is rebuilt on each call, so it always reflects the current base URL
        // and identity.
        DEFAULT_ID -> defaultSystem()
        else -> others.firstOrNull { it.optString("id") == id }?.let(::other)
    }

    /** Active non-default systems this device is registered on (has an id there). */
    fun activeRegisteredOthers(): List<NorritixSystem> =
        others.map(::other).filter { it.active && it.norritixId.isNotEmpty() && it.url.isNotEmpty() }

    /** My Norritix id on [systemId]; null, default or unknown → [Identity.norritixId]. */
    fun myIdFor(systemId: String?): String =
        byId(systemId)?.takeIf { !it.isDefault }?.norritixId?.ifEmpty { null } ?: Identity.norritixId()

    /**
     * Goes through myIdFor, so the default system, or one stored with an empty id, resolves to
     * Identity.norritixId().
     */
    fun norritixIdFor(system: NorritixSystem): String = myIdFor(system.id)

    /** My display name on [system]; "" when none is known there. */
    fun myNameOn(system: NorritixSystem): String =
        if (system.isDefault) Identity.name()
        else others.firstOrNull { it.optString("id") == system.id }?.optString("myName").orEmpty()

    /** Keep the `/settings` snapshot of a system. */
    fun setSystemSettings(systemId: String, settings: JSONObject) {
        // The snapshot is stored whole as text, under the same key that build reads it back from.
        prefs.put("settings.$systemId", settings.toString())
    }

    /** Fetch the `/settings` snapshot of each other active system. */
    fun refreshSystemState() {
        // Each system is fetched in its own coroutine, so one slow or failing system does not hold
        // up the others.
        activeRegisteredOthers().forEach { sys ->
            scope.launch {
                // A reply without success set to true is not saved, so the previous snapshot stays
                // in place.
                runCatching { SouverainsApi.postAt(sys.url, "settings", JSONObject()) }
                    .onSuccess { if (it.optBoolean("success")) setSystemSettings(sys.id, it) }
                    .onFailure { Log.w(TAG, "settings of ${sys.id} failed: ${it.message}") }
            }
        }
    }
}
