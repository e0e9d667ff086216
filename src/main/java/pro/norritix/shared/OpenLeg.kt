/*
 * Fetches the ICE servers, then starts one leg, unless the call or the leg changed during the
 * wait.
 */
package pro.norritix.shared

/** Starts a new leg once the session's ICE servers are known, if the call and the leg are still
 *  the same after the fetch. */
internal suspend fun openLeg(s: GroupCallSession, norritixId: String, conn: GroupPeerConnection) {
    val servers = GroupCallManager.ensureIce()
    // The leg must be the very same object, so a leg replaced under the same id while ensureIce
    // was suspended is not started.
    if (GroupCallManager.session.value?.groupId != s.groupId || GroupCallManager.connections[norritixId] !== conn) return
    conn.start(servers)
}
