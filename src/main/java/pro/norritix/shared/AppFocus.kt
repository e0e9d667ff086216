package pro.norritix.shared

/** Process-level flag: whether the app window is in the foreground. */
object AppFocus {
    /**
     * Volatile so a change made on one thread is seen by readers on other threads without locking.
     */
    @Volatile var isForeground: Boolean = true
}
