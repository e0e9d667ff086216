package pro.norritix.shared

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * App-wide flags resolved from the backend's `POST /settings` snapshot and
 * persisted device-locally.
 *
 * [refresh] hands the fetched snapshot to [NorritixSystems.setSystemSettings].
 */
object AppSettings {

    private const val TAG = "Settings"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Device-local persisted flags. */
    private val prefs by lazy { Prefs("settings") }

    /** Whether Bluetooth discovery is enabled; defaults to on. */
    val bluetoothDiscovery = MutableStateFlow(true)

    /** Re-hydrate the in-memory flag from the persisted value. */
    fun start() {
        bluetoothDiscovery.value = prefs.getBoolean("bluetoothDiscovery", true)
    }

    /**
     * Seed [bluetoothDiscovery] from the default system's value when it carries
     * one. Without [force], a flag that is already persisted is left alone.
     */
    private fun seedFromDefaultSystem(force: Boolean = false) {
        // Without force, a persisted flag wins over the default system's value.
        if (!force && prefs.contains("bluetoothDiscovery")) return
        // Nothing changes when there is no default system or it carries no flag.
        val bt = NorritixSystems.defaultSystem()?.bluetoothDiscovery ?: return
        prefs.put("bluetoothDiscovery", bt)
        bluetoothDiscovery.value = bt
    }

    /** Take the default system's flag over the persisted one, then refresh from the server. */
    fun adoptDefaultSystem() {
        // The seed applies at once; refresh runs asynchronously and may later overwrite it with
        // the server's value.
        seedFromDefaultSystem(true)
        refresh()
    }

    /** POST /settings and persist the snapshot. No-op without a default system. */
    fun refresh() {
        val system = NorritixSystems.defaultSystem() ?: return
        scope.launch {
            val json = runCatching {
                SouverainsApi.postAt(system.url, "settings", JSONObject())
            }.getOrNull() ?: return@launch
            if (!json.optBoolean("success")) return@launch

            // A snapshot without the field means on, matching the local default.
            val bt = json.optBoolean("bluetooth_discovery", true)
            if (bt != bluetoothDiscovery.value) {
                Log.i(TAG, "bluetoothDiscovery=$bt")
            }
            prefs.put("bluetoothDiscovery", bt)
            bluetoothDiscovery.value = bt

            NorritixSystems.setSystemSettings(system.id, json)
        }
    }
}
