@file:JvmName("AppLanguageKt")

package pro.norritix.shared

/** Shorthand for `AppLanguageStore.string(key)`. */
fun L(key: String): String = AppLanguageStore.string(key)

/** Positional `{0} {1}` interpolation. */
fun L(key: String, vararg args: Any): String {
    var out = AppLanguageStore.string(key)
    // Placeholders without an argument stay as written. Extra arguments are ignored.
    args.forEachIndexed { i, a -> out = out.replace("{$i}", a.toString()) }
    return out
}
