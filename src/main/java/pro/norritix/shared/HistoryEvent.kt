package pro.norritix.shared

/** One history entry — the subject, the kind, the instant, and the subject's
 * photo snapshot at that instant. */
data class HistoryEvent(
    val id: String,
    val norritixId: String,
    val name: String,
    val kind: HistoryKind,
    val at: Long,
    val avatarB64: String?,
    /** The free-text detail. The invite / removal kinds carry the invited /
     * removed member's name here, so the label can read "{0} invited" /
     * "{0} removed". */
    val action: String? = null,
    // The subject's System.
    val systemId: String? = null,
    val systemName: String? = null,
    val systemColor: String? = null,
) {
    /** Set when [norritixId] encodes a group. */
    val groupId: Int? get() = ChatManager.groupIdFrom(norritixId)

    val isGroup: Boolean get() = groupId != null

    /** For MEETING_* kinds, the start stored before the "|" in [action]. */
    val meetingStart: Long? get() = if (kind.isMeeting) action?.substringBefore("|")?.toLongOrNull() else null

    /** The trailing detail: past the "start|" prefix for MEETING_* entries. */
    private val detail: String get() =
        (if (kind.isMeeting) action?.substringAfter("|", "") else action).orEmpty().ifEmpty { L("Norritix") }

    /** The human label — composes the detail in for the action kinds. */
    val label: String get() = when (kind) {
        // A null action leaves only the translated "Chat"; otherwise the two join with one space,
        // e.g. "Chat hello".
        HistoryKind.CHAT -> listOfNotNull(L("Chat"), action).joinToString(" ")
        // For MEETING_* kinds the detail is the text after "|": "1700000000|Ann" gives "Ann". A
        // null or empty detail, including an action without "|", falls back to L("Norritix").
        HistoryKind.GROUP_MEMBER_REMOVED, HistoryKind.MEETING_MEMBER_REMOVED ->
            L("{0} removed", detail)
        HistoryKind.GROUP_INVITED, HistoryKind.MEETING_INVITED ->
            L("{0} invited", detail)
        HistoryKind.GROUP_INVITE_RESENT, HistoryKind.MEETING_INVITE_RESENT ->
            L("Resent invite to {0}", detail)
        else -> kind.label
    }
}
