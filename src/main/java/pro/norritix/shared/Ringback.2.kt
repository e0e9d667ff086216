package pro.norritix.shared

/**
 * Tonalité de retour d'appel, jouée via CallSounds.ringback.
 * Le paramètre loud n'est pas pris en compte : setLoud ne fait rien.
 */
class Ringback {
    /** Lance la tonalité. */
    fun start(loud: Boolean = true) {
        // Does nothing when CallSounds has no ringback handler set.
        CallSounds.ringback?.invoke(true)
    }

    /** Arrête la tonalité. */
    fun stop() {
        CallSounds.ringback?.invoke(false)
    }

    fun setLoud(loud: Boolean) {}
}
