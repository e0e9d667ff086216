package pro.norritix.shared

/**
 * Returns normally whether or not the server call succeeded.
 */
internal suspend fun setAttendance(myId: String, m: SouverainsApi.GroupProfile, absent: Boolean, system: NorritixSystem?) {
    // A failed round-trip is only logged, so it's diagnosable instead of silent.
    SouverainsApi.setMeetingAttendance(myId, m.id, absent, system)
        .onFailure { Log.w("NorritixGroup", "meeting_attendance failed: ${it.message}") }
}
