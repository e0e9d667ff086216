package pro.norritix.shared

/**
 * Hooks for ringing a meeting alert (`fire`) and for silencing it again (`silence`).
 * Both are unset until a host binds them.
 */
object MeetingAlertNotifier {
    /**
     * Volatile so a hook bound on one thread is seen on others. Callers must handle null.
     */
    @Volatile var fire: ((id: String, title: String) -> Unit)? = null
    @Volatile var silence: (() -> Unit)? = null
}
