package pro.norritix.shared

/** Lightweight logging facade over the desktop platform log. */
object Log {
    fun i(tag: String, msg: String) = DesktopPlatform.log(tag, msg)
    /**
     * Warnings and errors go to the same sink as info and differ only by a text prefix.
     */
    fun w(tag: String, msg: String, t: Throwable? = null) = DesktopPlatform.log(tag, "WARN: $msg", t)
    fun e(tag: String, msg: String, t: Throwable? = null) = DesktopPlatform.log(tag, "ERROR: $msg", t)
}
