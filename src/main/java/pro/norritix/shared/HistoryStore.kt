package pro.norritix.shared

/**
 * Localised display label for a history entry kind.
 */
val HistoryKind.label: String get() = when (this) {
    // There is no else branch, so a new HistoryKind will not compile until it gets a label here.
    HistoryKind.CHAT -> L("Chat")
    HistoryKind.AUDIO_IN -> L("Incoming audio")
    HistoryKind.AUDIO_OUT -> L("Outgoing audio")
    HistoryKind.VIDEO_IN -> L("Incoming video")
    HistoryKind.VIDEO_OUT -> L("Outgoing video")
    HistoryKind.MISSED_AUDIO -> L("Missed audio")
    HistoryKind.MISSED_VIDEO -> L("Missed video")
    HistoryKind.MISSED_GROUP -> L("Missed group call")
    // Group and meeting kinds share a label wherever the wording is the same, so the label alone
    // does not tell the two scopes apart.
    HistoryKind.GROUP_CREATED, HistoryKind.MEETING_CREATED -> L("Created")
    HistoryKind.GROUP_ENTERED, HistoryKind.MEETING_ENTERED -> L("Entered")
    HistoryKind.GROUP_LEFT, HistoryKind.MEETING_LEFT -> L("Left")
    HistoryKind.GROUP_DELETED -> L("Deleted")
    // The product name is passed through L as the {0} argument rather than written into the
    // template.
    HistoryKind.GROUP_MEMBER_REMOVED, HistoryKind.MEETING_MEMBER_REMOVED -> L("{0} removed", L("Norritix"))
    HistoryKind.GROUP_REMOVED_BY_ADMIN -> L("Removed by group admin")
    HistoryKind.MEETING_REMOVED_BY_ORGANIZER -> L("Removed by organizer")
    HistoryKind.GROUP_INVITED, HistoryKind.MEETING_INVITED -> L("{0} invited", L("Norritix"))
    HistoryKind.GROUP_INVITE_RESENT, HistoryKind.MEETING_INVITE_RESENT -> L("Resent invite to {0}", L("Norritix"))
    HistoryKind.GROUP_INVITE_RECEIVED, HistoryKind.MEETING_INVITE_RECEIVED -> L("Invite received")
    HistoryKind.MEETING_ACCEPTED -> L("Invite accepted")
    HistoryKind.MEETING_CANCELLED -> L("Cancelled")
    HistoryKind.MEETING_ABSENT -> L("Cannot attend")
    HistoryKind.MEETING_ATTEND -> L("Attend")
    HistoryKind.MEETING_PAST -> L("Past")
}
