/*
 * Checks that AppLanguageStore chooses, persists and resets the language, and that L translates
 * English keys with {0} arguments and falls back to the key itself. W switches between friend and
 * contact wording per Identity, and AppLanguage.matching maps locale tags to shipped languages.
 * The default locale is set to US first so that the reset lands on EN.
 */
package pro.norritix.shared

import java.util.Locale
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** Language choice, translation and wording; AppLanguage.matching. */
class LanguageTest {
    @Test
    fun `select persists and publishes, L translates with args, markers follow the wording, reset goes back`() {
        TestSupport.server
        Locale.setDefault(Locale.US)
        AppLanguageStore.select(AppLanguage.FR)
        assertEquals(AppLanguage.FR, AppLanguageStore.languageFlow.value)
        assertEquals("fr", Prefs("language").getString("appLanguage"), "choice persisted")

        assertEquals("Pas de réponse de Bob", L("No answer from {0}", "Bob"))
        // An unknown key comes back unchanged, placeholder included, when no argument is given.
        assertEquals("No such key {0}", L("No such key {0}"))
        // Contact wording changes which translated sentence L picks, and W returns its second
        // argument.
        Identity.saveFriendWording(false)
        assertEquals("Bob fait maintenant partie de vos Contacts", L("You're friends now with {0}", "Bob"))
        assertEquals("contact", W("friend", "contact"))
        Identity.saveFriendWording(true)
        assertEquals("Vous êtes maintenant amis avec Bob", L("You're friends now with {0}", "Bob"))
        assertEquals("friend", W("friend", "contact"))

        AppLanguageStore.resetToSystemLanguage()
        assertEquals(AppLanguage.EN, AppLanguageStore.languageFlow.value)
        assertFalse(Prefs("language").contains("appLanguage"), "choice cleared")
        assertEquals("No answer from Bob", L("No answer from {0}", "Bob"))
        Identity.saveFriendWording(false)
        // With one argument, W rewrites an English sentence that is already built into the contact
        // wording.
        assertEquals("Bob is now one of your Contacts", W(L("You're friends now with {0}", "Bob")))
    }

    @Test
    fun `matching maps locale tags onto the shipped languages`() {
        // Region variants choose between EN and EN_GB (en-AU goes to EN_GB), nn and no fold into
        // NB, case and underscores are tolerated, and an unshipped or empty tag gives null.
        val cases = mapOf(
            "nb-NO" to AppLanguage.NB, "nn" to AppLanguage.NB, "no" to AppLanguage.NB,
            "en-AU" to AppLanguage.EN_GB, "en_gb" to AppLanguage.EN_GB, "en-US" to AppLanguage.EN, "en" to AppLanguage.EN,
            "pt-BR" to AppLanguage.PT, "FR_ca" to AppLanguage.FR, "bg" to AppLanguage.BG,
        )
        cases.forEach { (tag, lang) -> assertEquals(lang, AppLanguage.matching(tag), tag) }
        assertNull(AppLanguage.matching("ja-JP"))
        assertNull(AppLanguage.matching(""))
    }
}
