package pro.norritix.shared

/** Report whether [me] is present in group [gid], then, if [announce], broadcast a members update. */
suspend fun GroupCallManager.setPresenceAndAnnounce(me: String, gid: Int, present: Boolean, sys: NorritixSystem?, announce: Boolean, sid: String?, name: String) {
    // A presence failure is only logged, so the announce step below still runs.
    SouverainsApi.setMeetingPresence(me, gid, present, sys).onFailure { Log.w("NorritixGroupCallMgr", "meeting_presence failed: ${it.message}") }
    if (!announce) return
    // Reload before broadcasting so a stale in-memory group state isn't pushed.
    GroupManager.load()
    GroupManager.broadcastUpdate(gid, sid, name, "members")
}
