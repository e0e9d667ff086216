package pro.norritix.shared

import pro.norritix.shared.SouverainsApi.GroupProfile

/** Un groupe n'est une réunion que s'il a un créneau. */
val GroupProfile.isMeeting: Boolean get() = meetingStart != null

/** Phase du créneau par rapport à nowMs (cf. MeetingRules.phase). */
fun GroupProfile.meetingPhase(nowMs: Long = System.currentTimeMillis()): MeetingRules.Phase =
    meetingStart?.let { MeetingRules.phase(it, meetingEnd, nowMs, meetingPresent) }
        ?: MeetingRules.Phase.OPEN

/**
 * La réunion a commencé (le créneau est entamé) : le début est atteint et la phase
 * est OPEN. Un groupe sans horaire n'est jamais "running".
 */
fun GroupProfile.meetingIsRunning(nowMs: Long = System.currentTimeMillis()): Boolean =
    meetingStart?.let { nowMs / 1000 >= it && meetingPhase(nowMs) == MeetingRules.Phase.OPEN } ?: false
