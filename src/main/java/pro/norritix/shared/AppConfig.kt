package pro.norritix.shared

/** App-wide constants. */
object AppConfig {
    /** Period of FriendManager's presence poll. */
    const val PRESENCE_REFRESH_INTERVAL_MS: Long = 30_000L
}
