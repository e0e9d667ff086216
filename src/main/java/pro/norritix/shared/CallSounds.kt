package pro.norritix.shared

/**
 * Hooks de sonnerie d'appel, posés par la plateforme ; `null` tant qu'ils ne sont pas câblés.
 */
object CallSounds {
    /** Hook « sonnerie entrante ». */
    @Volatile var ring: ((Boolean) -> Unit)? = null

    /** Hook « retour d'appel » côté appelant. */
    @Volatile var ringback: ((Boolean) -> Unit)? = null
}
