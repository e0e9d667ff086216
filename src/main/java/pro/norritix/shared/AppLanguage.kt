/*
 * Lists the shipped UI languages and resolves a system locale tag to one of them. `systemLanguage`
 * passes the default locale tag to `matching` and falls back to EN when nothing matches. The `L`
 * helpers read text from `AppLanguageStore` and fill in positional placeholders.
 */
package pro.norritix.shared

import java.util.Locale

/**
 * UI language of the app: language code, native display name and the
 * [locale] used for it.
 */
enum class AppLanguage(val code: String, val nativeName: String) {
    CA("ca", "Català"),
    CS("cs", "Čeština"),
    DA("da", "Dansk"),
    DE("de", "Deutsch"),
    ET("et", "Eesti"),
    EN_GB("en-GB", "English (UK)"),
    EN("en", "English (US)"),
    ES("es", "Español"),
    FR("fr", "Français"),
    FY("fy", "Frysk"),
    GA("ga", "Gaeilge"),
    HR("hr", "Hrvatski"),
    IT("it", "Italiano"),
    LV("lv", "Latviešu"),
    LT("lt", "Lietuvių"),
    HU("hu", "Magyar"),
    MT("mt", "Malti"),
    NL("nl", "Nederlands"),
    NB("nb", "Norsk"),
    PL("pl", "Polski"),
    PT("pt", "Português"),
    RO("ro", "Română"),
    SK("sk", "Slovenčina"),
    SL("sl", "Slovenščina"),
    FI("fi", "Suomi"),
    SV("sv", "Svenska"),
    BG("bg", "Български");

    /**
     * Four entries get a regional tag, so their locale has a country; for example PT gives pt-PT,
     * while CA gives plain "ca".
     */
    val locale: Locale get() = Locale.forLanguageTag(
        when (this) {
            NB -> "nb-NO"
            PT -> "pt-PT"
            EN_GB -> "en-GB"
            EN -> "en-US"
            else -> code
        }
    )

    companion object {
        /** Map a system locale tag onto one of the shipped languages, by base.
         *  `en` → by region (GB/UK/IE/AU/NZ/ZA/IN → EN_GB, else EN). */
        fun matching(identifier: String): AppLanguage? {
            // Splitting on both '-' and '_' makes "pt_BR" and "pt-BR" both yield base "pt".
            val base = identifier.lowercase().split('-', '_').firstOrNull() ?: return null
            if (base == "nb" || base == "nn" || base == "no") return NB
            if (base == "en") {
                // The region comes from the original identifier: "en_au" gives "AU", so EN_GB; no
                // region gives "", so EN.
                val region = identifier.split('-', '_').getOrNull(1)?.uppercase().orEmpty()
                return if (region in setOf("GB", "UK", "IE", "AU", "NZ", "ZA", "IN")) EN_GB else EN
            }
            // Only the base code is compared, so "fr-CA" gives FR and an unshipped base gives
            // null.
            return entries.firstOrNull { it.code == base }
        }

        fun systemLanguage(): AppLanguage =
            matching(Locale.getDefault().toLanguageTag()) ?: EN
    }
}

/** Shorthand for `AppLanguageStore.string(key)`. */
fun L(key: String): String = AppLanguageStore.string(key)

/** Positional `{0} {1}` interpolation. */
fun L(key: String, vararg args: Any): String {
    var out = AppLanguageStore.string(key)
    // Each "{i}" is replaced with argument i; a placeholder without an argument stays as written.
    args.forEachIndexed { i, a -> out = out.replace("{$i}", a.toString()) }
    return out
}
