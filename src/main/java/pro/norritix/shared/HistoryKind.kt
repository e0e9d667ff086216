package pro.norritix.shared

/**
 * Kind of a history entry:
 *  - **CHAT** — a chat entry.
 *  - **AUDIO_** / **VIDEO_** — incoming or outgoing calls with a contact.
 *  - **MISSED_*** — missed audio, video or group calls.
 *  - **GROUP_*** — membership/lifecycle events scoped to a group.
 *  - **MEETING_*** — events scoped to a scheduled meeting.
 */
enum class HistoryKind {
    /**
     * isGroup and isMeeting test ordinal ranges, so the order of these constants decides which
     * kinds count as group or meeting kinds.
     */
    CHAT, AUDIO_IN, AUDIO_OUT, VIDEO_IN, VIDEO_OUT,
    MISSED_AUDIO, MISSED_VIDEO,
    /** Missed group call. */
    MISSED_GROUP,
    /**
     * GROUP_CREATED through GROUP_INVITE_RECEIVED must stay together, because isGroup checks an
     * ordinal range. A kind inserted between them becomes a group kind.
     */
    GROUP_CREATED, GROUP_ENTERED, GROUP_LEFT, GROUP_DELETED,
    GROUP_MEMBER_REMOVED, GROUP_REMOVED_BY_ADMIN,
    GROUP_INVITED, GROUP_INVITE_RESENT, GROUP_INVITE_RECEIVED,
    // ---- Scheduled meeting entries ----
    MEETING_CREATED, MEETING_ACCEPTED, MEETING_CANCELLED,
    MEETING_ABSENT, MEETING_ATTEND, MEETING_ENTERED, MEETING_LEFT,
    MEETING_PAST,
    MEETING_MEMBER_REMOVED, MEETING_REMOVED_BY_ORGANIZER,
    /**
     * Any kind added after this one counts as a meeting kind, because isMeeting tests only a lower
     * ordinal bound.
     */
    MEETING_INVITED, MEETING_INVITE_RESENT, MEETING_INVITE_RECEIVED;

    /** True for a missed call entry (audio, video or group). */
    val isMissed: Boolean get() = this == MISSED_AUDIO || this == MISSED_VIDEO || this == MISSED_GROUP

    /** True for group-scoped entries: the ordinals from GROUP_CREATED through GROUP_INVITE_RECEIVED. */
    val isGroup: Boolean get() = ordinal >= GROUP_CREATED.ordinal && ordinal <= GROUP_INVITE_RECEIVED.ordinal

    /** True for meeting-scoped entries: every ordinal from MEETING_CREATED on, so meeting kinds
     *  must stay at the end of the enum. */
    val isMeeting: Boolean get() = ordinal >= MEETING_CREATED.ordinal
}
