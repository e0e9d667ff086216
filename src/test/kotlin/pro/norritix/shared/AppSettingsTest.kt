/*
 * Drives AppSettings through the test server's settings snapshot. The snapshot is read at engine
 * start, reloaded from preferences on start, and fetched again on refresh and on adopting the
 * default system. Each step is checked in memory, in preferences and in the default system.
 */
package pro.norritix.shared

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import pro.norritix.shared.TestSupport.eventually

/** The server's settings snapshot read, persisted, published and kept for the system. */
class AppSettingsTest {
    /**
     * Defaults to true, so a false result proves a false value was actually written.
     */
    private fun stored() = Prefs("settings").getBoolean("bluetoothDiscovery", true)

    @Test
    fun `bluetooth flag follows the server snapshot and survives a restart`() {
        val settings = TestSupport.server.settings
        TestSupport.startEngine()
        eventually(what = "snapshot read at start") { !AppSettings.bluetoothDiscovery.value && !stored() }
        val sys = NorritixSystems.defaultSystem()
        assertEquals(false, sys.bluetoothDiscovery)
        assertEquals("Stand-in" to "#3F51B5", sys.name to sys.colorHex)

        // Setting the flow by hand and then calling start shows that start reloads from
        // preferences rather than keeping the in-memory value.
        AppSettings.bluetoothDiscovery.value = true
        AppSettings.start()
        assertFalse(AppSettings.bluetoothDiscovery.value, "persisted value re-read")

        settings.remove("bluetooth_discovery")
        settings.put("system_name", "Renamed")
        AppSettings.refresh()
        // With the field removed, the flag reads as on and true is written back.
        eventually(what = "missing field means on") { AppSettings.bluetoothDiscovery.value && stored() }
        eventually(what = "snapshot kept") { NorritixSystems.defaultSystem().name == "Renamed" }

        settings.put("bluetooth_discovery", false)
        AppSettings.adoptDefaultSystem()
        eventually(what = "adopted") { !AppSettings.bluetoothDiscovery.value && !stored() }
        assertEquals(false, NorritixSystems.defaultSystem().bluetoothDiscovery)
    }
}
