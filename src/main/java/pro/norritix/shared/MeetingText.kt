/*
 * Builds localized meeting messages by passing the actor, title and time text into L(...)
 * templates. Every message method except endedBy and renamed first calls titleNamesMeeting and
 * picks one of two templates: one uses the title alone, the other adds the word meeting to it. The
 * check and the templates both go through L, so the wording follows the active translation. The
 * methods hold no state and can be called in any order.
 */
package pro.norritix.shared

/**
 * Libellés des réunions : le `title` est un paramètre de `L(...)` et le GABARIT est choisi
 * **selon que le `title` nomme déjà la réunion** (« meeting » ou sa traduction), pour éviter
 * de répéter le mot « réunion » après un titre qui le contient déjà.
 */
internal object MeetingText {

    /** Vrai si [title] est « meeting » (ou sa traduction) ou se termine par ce mot. */
    fun titleNamesMeeting(title: String): Boolean {
        // Trimming and lowercasing let "  Team Meeting " match the token "meeting" through the
        // endsWith branch.
        val t = title.trim().lowercase()
        // The English word is checked as well as the translated one, so an English title still
        // matches under another language. The filter drops an empty translation so an empty title
        // does not count as naming the meeting.
        val tokens = setOf(L("meeting").lowercase(), "meeting").filter { it.isNotEmpty() }
        // Only a whole last word matches. "Daily meeting" gives true, but "Meetings" and
        // "premeeting" give false, because the token must equal the title or follow a space.
        return tokens.any { t == it || t.endsWith(" $it") }
    }

    /**
     * For example, the title "Weekly meeting" gives "... invites you to the Weekly meeting at ..."
     * and not "Weekly meeting meeting".
     */
    fun invite(who: String, title: String, whenText: String): String =
        if (titleNamesMeeting(title)) L("{0} invites you to the {1} at {2}", who, title, whenText)
        else L("{0} invites you to the {1} meeting at {2}", who, title, whenText)

    fun invitePush(who: String, title: String): String =
        if (titleNamesMeeting(title)) L("{0} invites you to the {1}", who, title)
        else L("{0} invites you to the {1} meeting", who, title)

    fun accepted(title: String, whenText: String): String =
        if (titleNamesMeeting(title)) L("You accepted the invite for the {0} at {1}", title, whenText)
        else L("You accepted the invite for the {0} meeting at {1}", title, whenText)

    fun removed(title: String): String =
        if (titleNamesMeeting(title)) L("You were removed from the {0}", title)
        else L("You were removed from the {0} meeting", title)

    /**
     * In the second template the word meeting comes before the title, not after it.
     */
    fun cancelled(title: String): String =
        if (titleNamesMeeting(title)) L("The {0} has been cancelled", title)
        else L("The meeting {0} has been cancelled", title)

    fun cancelConfirm(title: String): String =
        if (titleNamesMeeting(title)) L("Cancel the {0}?", title)
        else L("Cancel the {0} meeting?", title)

    fun endConfirm(title: String): String =
        if (titleNamesMeeting(title)) L("End the {0}?", title)
        else L("End the {0} meeting?", title)

    fun ended(who: String, title: String): String =
        if (titleNamesMeeting(title)) L("{0} ended the {1}", who, title)
        else L("{0} ended the {1} meeting", who, title)

    /**
     * No title is passed, so no check is needed.
     */
    fun endedBy(who: String): String = L("Meeting ended by {0}", who)

    fun created(who: String, title: String): String =
        if (titleNamesMeeting(title)) L("{0} created the {1}", who, title)
        else L("{0} created the {1} meeting", who, title)

    fun welcome(title: String): String =
        if (titleNamesMeeting(title)) L("Welcome to the {0}", title)
        else L("Welcome to the {0} meeting", title)

    fun rescheduled(who: String, title: String, whenText: String): String =
        if (titleNamesMeeting(title)) L("{0} rescheduled the {1} to {2}", who, title, whenText)
        else L("{0} rescheduled the {1} meeting to {2}", who, title, whenText)

    /**
     * The template already says "the meeting" before the new title, so the title is never checked.
     */
    fun renamed(who: String, title: String): String =
        L("{0} renamed the meeting to {1}", who, title)

    fun cannotAttend(who: String, title: String): String =
        if (titleNamesMeeting(title)) L("{0} can’t attend the {1}", who, title)
        else L("{0} can’t attend the {1} meeting", who, title)

    fun willAttend(who: String, title: String): String =
        if (titleNamesMeeting(title)) L("{0} will attend the {1}", who, title)
        else L("{0} will attend the {1} meeting", who, title)

    fun left(who: String, title: String): String =
        if (titleNamesMeeting(title)) L("{0} left the {1}", who, title)
        else L("{0} left the {1} meeting", who, title)

    fun entered(who: String, title: String): String =
        if (titleNamesMeeting(title)) L("{0} entered the {1}", who, title)
        else L("{0} entered the {1} meeting", who, title)
}
