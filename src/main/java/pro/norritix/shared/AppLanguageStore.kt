package pro.norritix.shared

import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/**
 * The active UI language plus its translation table.
 *
 * The table is a bundled `i18n/<code>.json` flat map: [string] returns the
 * active language's value, falling back to the key itself when no table or
 * key is available.
 *
 * Cheap and synchronous (bundled resource, no network) — [start] resolves the
 * saved preference, defaulting to the device language.
 */
object AppLanguageStore {

    private const val TAG = "Language"
    private const val KEY = "appLanguage"

    private val prefs by lazy { Prefs("language") }

    /** The active language; updated on every switch. */
    val languageFlow = MutableStateFlow(AppLanguage.EN)

    val language: AppLanguage get() = languageFlow.value

    /** The active table — replaced by [apply]. */
    @Volatile
    private var table: Map<String, String> = emptyMap()

    @Volatile
    private var started = false

    /** Resolve the saved preference; defaults to the device language when none is saved. */
    fun start() {
        // The flag is set before resolving, so a nested call from string() during apply returns
        // immediately instead of recursing.
        if (started) return
        started = true

        // An empty or unrecognised saved code falls back to the device language, the same as no
        // saved code.
        val stored = prefs.getString(KEY).takeIf { it.isNotEmpty() }
            ?.let { code -> AppLanguage.entries.firstOrNull { it.code == code } }
        apply(stored ?: AppLanguage.systemLanguage())
    }

    /** Activate [lang]: persist it, load its table, update [languageFlow]. */
    fun select(lang: AppLanguage) {
        prefs.put(KEY, lang.code)
        apply(lang)
    }

    /** Revert to the device-language default — clears the saved choice. */
    fun resetToSystemLanguage() {
        prefs.remove(KEY)
        apply(AppLanguage.systemLanguage())
    }

    /** Load [lang]'s table and publish it — the single mutation path. */
    private fun apply(lang: AppLanguage) {
        // The table is swapped before the flow publishes, so collectors reacting to the new
        // language already read its strings.
        table = load(lang)
        // Logs only on a real change, but re-selecting the same language still reloads its table.
        if (lang != languageFlow.value) Log.i(TAG, "language=${lang.code}")
        languageFlow.value = lang
    }

    /**
     * Read `i18n/<code>.json` from the bundle, or an empty map when it is
     * missing or unreadable.
     */
    private fun load(lang: AppLanguage): Map<String, String> = runCatching {
        val stream = AppLanguageStore::class.java.getResourceAsStream("/i18n/${lang.code}.json")
            ?: error("missing")
        val root = JSONObject(stream.bufferedReader().use { it.readText() })
        buildMap {
            val keys = root.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                put(key, root.getString(key))
            }
        }
    }.getOrElse {
        Log.w(TAG, "no table for ${lang.code} — English text shown")
        emptyMap()
    }

    /**
     * Translate [key] into the active language, falling back to [key] itself
     * when no table or entry is available.
     */
    fun string(key: String): String {
        // Lazy start lets early callers get the saved language without an explicit start().
        if (!started) start()
        return Wording.resolveMarkers(table[key] ?: key)
    }

}
