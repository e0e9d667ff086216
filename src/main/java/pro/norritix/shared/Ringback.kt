package pro.norritix.shared

// Outgoing ringback tone, played through CallSounds. Started while awaiting
// the answer and stopped by [stop]. The loudness setting is ignored.
class Ringback {
    /**
     * `loud` is unused; nothing plays when CallSounds.ringback is null.
     */
    fun start(loud: Boolean = true) { CallSounds.ringback?.invoke(true) }
    fun stop() { CallSounds.ringback?.invoke(false) }
    fun setLoud(loud: Boolean) {}
}
