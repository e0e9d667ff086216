/*
 * Chooses between two wordings held in one translated string, following the identity's
 * friend-wording setting.
 */
package pro.norritix.shared

/**
 * Friend or Contact wording of a translated text, after [Identity.friendWording].
 */
object Wording {

    /** `[friend text|Contact text]` — a marker holding both wordings. */
    private val marker = Regex("""\[([^\[\]|]*)\|([^\[\]]*)]""")

    /**
     * Replace every `[friend|Contact]` marker of [text] by its first part when the friend wording
     * is on, else by its second; text without markers comes back unchanged.
     */
    fun resolveMarkers(text: String): String {
        if ('[' !in text) return text
        val friend = Identity.friendWording()
        // "Add [friend|contact]" becomes "Add friend" with the friend wording on, else "Add
        // contact"; only the second part may hold further pipes.
        return marker.replace(text) { if (friend) it.groupValues[1] else it.groupValues[2] }
    }
}
