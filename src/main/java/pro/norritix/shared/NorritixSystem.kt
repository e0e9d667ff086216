package pro.norritix.shared

/**
 * One Norritix system (backend) this device knows: the default (home) system or another one
 * this identity is registered on.
 *
 * [norritixId] is my id on that system; [colorHex] and [bluetoothDiscovery] come from the
 * system's `/settings` snapshot (null = the system carries no value).
 */
data class NorritixSystem(
    val id: String,
    val name: String,
    val url: String,
    val norritixId: String,
    val isDefault: Boolean = false,
    val colorHex: String? = null,
    val bluetoothDiscovery: Boolean? = null,
    // Inactive systems are kept but not queried or connected.
    val active: Boolean = true,
)
