package pro.norritix.shared

import org.json.JSONObject

/** Dispatches a parsed group-call signaling frame: a member joins / leaves / the
 *  mesh signaling (offer / answer / candidate), the call-state events (accept /
 *  reject / busy / roster / mute / camera / screen), and an incoming ring. */
internal fun handleGroupCallMessage(
    json: JSONObject, type: String?, sender: String, sysId: String?
) {
    // -1 when the frame carries no groupId.
    val gid = json.optInt("groupId", -1)
    // An empty senderDevice counts as absent, which skips device tracking and the targetDevice
    // reply.
    val senderDevice = json.optString("senderDevice").takeIf { it.isNotEmpty() }
    // Track each member's calling device: a LEAVE from a *different* device of
    // the same member is ignored; every other frame except TAKEN records the
    // sending device.
    if (senderDevice != null) {
        if (type == "GROUP_CALL_LEAVE") {
            val tracked = GroupCallManager.memberDevices[sender]
            // With no tracked device yet, the LEAVE is accepted from any device.
            if (tracked != null && tracked != senderDevice) {
                Log.i("NorritixGroupCallMgr", "GROUP_CALL_LEAVE from ${sender.take(6)}'s other device ${senderDevice.take(8)} (in call: ${tracked.take(8)}) — ignored")
                return
            }
        } else if (type != "GROUP_CALL_TAKEN") {
            GroupCallManager.memberDevices[sender] = senderDevice
        }
    }
    // Lifecycle breadcrumb — one line per call event (the candidate spam stays out).
    if (type != "GROUP_CALL_CANDIDATE") {
        Log.i("NorritixGroupCallMgr", "$type from ${sender.take(6)} gid=$gid (roster=${GroupCallManager.roster.size} conns=${GroupCallManager.connections.size} ringing=${GroupCallManager.incoming.value != null} inCall=${GroupCallManager.session.value != null})")
    }
    when (type) {
        "GROUP_CALL_ACCEPT" -> {
            val s = GroupCallManager.session.value
            if (s != null && gid == s.groupId && (s.isInitiator || sender in GroupCallManager.invited)) {
                if (sender in GroupCallManager.roster) return  // already mesh-connected; no re-broadcast storm
                // 4-member cap: further accepts get a BUSY, and that member is no longer invited.
                if (GroupCallManager.roster.size >= CallLimits.MAX_PARTICIPANTS) {
                    SignalingClient.send("GROUP_CALL_BUSY", sender, JSONObject().put("groupId", gid))
                    GroupCallManager.invited.remove(sender)
                    return
                }
                // Take the name the accepting member sent along.
                val acceptName = json.optString("text").takeIf { it.isNotEmpty() }
                if (acceptName != null) GroupCallManager.memberNames.value += (sender to acceptName)
                GroupCallManager.roster.add(sender)
                // Once accepted, the member is no longer pending, so later REJECT and LEAVE checks
                // see only the roster.
                GroupCallManager.invited.remove(sender)
                // Stop the ringback as soon as anyone accepts.
                GroupCallManager.ringback.stop()
                GroupCallManager.broadcastRoster()
                GroupCallManager.connectMesh()
            } else if (GroupCallManager.recentGroupCancels[gid]?.let { System.currentTimeMillis() - it < 120_000L } == true) {
                // Answer to a ring of this group cancelled within the last two
                // minutes: reply with a quiet LEAVE, not BUSY.
                SignalingClient.send("GROUP_CALL_LEAVE", sender, JSONObject().put("groupId", gid))
            }
        }
        "GROUP_CALL_REJECT" -> {
            val s = GroupCallManager.session.value ?: return
            if (gid != s.groupId || (!s.isInitiator && sender !in GroupCallManager.invited)) return
            GroupCallManager.invited.remove(sender)
            // The call ends only when no one but us is in the roster and no invite is still
            // pending; otherwise it may shrink to one-to-one.
            if ((GroupCallManager.roster - GroupCallManager.myId()).isEmpty() && GroupCallManager.invited.isEmpty()) {
                GroupCallManager.teardown()
            } else {
                GroupCallManager.collapseIfOnlyOneToOneLeft(GroupCallManager.memberNames.value[sender])
            }
        }
        "GROUP_CALL_MUTE" -> {
            val s = GroupCallManager.session.value ?: return
            if (gid != s.groupId) return
            // Builds a new set and assigns it, so holders of the old value see the change.
            GroupCallManager.remoteMuted.value = if (json.optBoolean("muted")) {
                GroupCallManager.remoteMuted.value + sender
            } else {
                GroupCallManager.remoteMuted.value - sender
            }
        }
        "GROUP_CALL_OFFER" -> {
            val s = GroupCallManager.session.value ?: return
            if (gid != s.groupId) return
            // An offer may open a new connection for the sender.
            GroupCallManager.ensureConnection(sender)?.handleRemoteOffer(json.optString("sdp"))
        }
        "GROUP_CALL_ANSWER" -> {
            val s = GroupCallManager.session.value ?: return
            if (gid != s.groupId) return
            // An answer is applied only to an existing connection; an answer from a peer with none
            // is dropped.
            GroupCallManager.connections[sender]?.handleRemoteAnswer(json.optString("sdp"))
        }
        "GROUP_CALL_CANDIDATE" -> {
            val s = GroupCallManager.session.value ?: return
            if (gid != s.groupId) return
            GroupCallManager.ensureConnection(sender)?.handleRemoteCandidate(
                json.optString("candidate"),
                json.optString("sdpMid").takeIf { it.isNotEmpty() },
                json.optInt("sdpMLineIndex")
            )
        }
        "GROUP_CALL_LEAVE" -> {
            // A LEAVE for the call that is currently ringing here stands in
            // for a cancel.
            val ring = GroupCallManager.incoming.value
            // This is checked before any session check, because a ringing invite has no session
            // yet.
            if (ring != null && ring.groupId == gid) {
                // Timestamped LEAVEs older than the currently ringing invite
                // are ignored.
                val ts = json.optDouble("ts", 0.0)
                // The ts field is in seconds and startedAt is in milliseconds. A 2 s grace keeps
                // near-simultaneous LEAVEs. With startedAt=100_000, ts=97.5 gives 97_500 < 98_000,
                // so it is ignored; ts=98.5 is processed. A missing ts reads as 0.0 and is never
                // ignored.
                if (ts > 0 && ts * 1000 < (GroupCallManager.incoming.value?.startedAt ?: 0L) - 2_000) {
                    Log.i("NorritixGroupCallMgr", "GROUP_CALL_LEAVE older than the current ring — ignored")
                    return
                }
                // The ring is recorded as missed while incoming still holds it; clearing incoming
                // first would pass null.
                GroupCallManager.recordMissed(GroupCallManager.incoming.value)
                GroupCallManager.stopRing()
                GroupCallManager.incoming.value = null
                return
            }
            // The ringer left before its roster arrived: abort the unconfirmed call.
            val guard = GroupCallManager.awaitingRoster
            if (guard != null && guard.groupId == gid && sender == guard.fromId) {
                GroupCallManager.abortUnconfirmedGroupCall(guard.fromName)
                return
            }
            val s = GroupCallManager.session.value ?: return
            if (gid != s.groupId) return
            GroupCallManager.invited.remove(sender)
            GroupCallManager.removeParticipant(sender)   // after invited: the call ends once it's also empty
            // Re-reads session.value instead of s so an already cleared session is not torn down
            // twice. Meetings stay open when nobody else is left.
            if (GroupCallManager.session.value != null && !s.meeting && (GroupCallManager.roster - GroupCallManager.myId()).isEmpty() && GroupCallManager.invited.isEmpty()) {
                GroupCallManager.teardown()
            }
        }
        "GROUP_CALL_CAMERA" -> {
            val s = GroupCallManager.session.value ?: return
            if (gid != s.groupId) return
            // Cosmetic only (local tile: avatar vs video) — never a track/SDP op.
            GroupCallManager.remoteCameras.value = GroupCallManager.remoteCameras.value + (sender to json.optBoolean("video"))
        }
        "GROUP_CALL_ROSTER" -> {
            val s = GroupCallManager.session.value ?: return
            if (gid != s.groupId) return
            // Roster from the member whose ring we answered.
            val fromRinger = GroupCallManager.awaitingRoster?.let { it.groupId == s.groupId && it.fromId == sender } == true
            // Rosters are accepted only from the ringer, the initiator or a current roster member;
            // anyone else could otherwise rewrite who we mesh with.
            if (!fromRinger && sender != s.initiatorId && sender !in GroupCallManager.roster) return
            // The roster for this group has arrived, so a later LEAVE from the ringer no longer
            // aborts the call.
            if (GroupCallManager.awaitingRoster?.groupId == s.groupId) GroupCallManager.clearRosterGuard()
            // Only fill in names we don't know yet (never our own).
            json.optJSONObject("participantNames")?.let { o ->
                val fresh = o.keys().asSequence()
                    .filter { it != GroupCallManager.myId() && GroupCallManager.memberNames.value[it].isNullOrEmpty() }
                    .associateWith { o.optString(it) }
                if (fresh.isNotEmpty()) GroupCallManager.memberNames.value += fresh
            }
            json.optJSONArray("participants")?.let { arr ->
                val list = (0 until arr.length()).map { arr.getString(it) }
                // A joiner takes the ringer's / initiator's roster as is; everyone else merges.
                if (!s.isInitiator && (fromRinger || sender == s.initiatorId)) {
                    // A joiner replaces its roster with the ringer's or initiator's list, so stale
                    // entries from an earlier state drop out.
                    GroupCallManager.roster = list.toMutableSet()
                } else {
                    GroupCallManager.roster.addAll(list)
                }
                // The replaced or merged list may lack our own id, so it is put back after either
                // branch.
                GroupCallManager.roster.add(GroupCallManager.myId())
            }
            GroupCallManager.refreshAdhocTitle()
            GroupCallManager.fetchMissingImages(GroupCallManager.roster.toList())
            GroupCallManager.connectMesh()
        }
        "GROUP_CALL_SCREEN" -> {
            val s = GroupCallManager.session.value ?: return
            if (gid != s.groupId) return
            // Cosmetic only — never a track/SDP op.
            if (json.optBoolean("screen")) {
                GroupCallManager.screenSharer.value = sender
                // Only one member shares at a time: the newest share wins,
                // we end ours.
                if (GroupCallManager.screenSharing.value) {
                    Log.i("NorritixGroupCallMgr", "${sender.take(6)} shares now — ending my share")
                    GroupCallManager.stopScreenShare()
                }
            } else if (GroupCallManager.screenSharer.value == sender) {
                GroupCallManager.screenSharer.value = null
            }
        }
        "GROUP_CALL_BUSY" -> {
            val s = GroupCallManager.session.value ?: return
            // Only a joiner reacts to BUSY; the initiator's own call is not ended by it.
            if (s.isInitiator || gid != s.groupId) return
            ChatManager.notices.tryEmit(L("The group call is full"))
            GroupCallManager.teardown()
        }
        "GROUP_CALL_REQUEST" -> {
            // Meeting join request: answered only by a joined participant of the
            // same meeting on the same system id.
            if (json.optBoolean("meeting")) {
                val s = GroupCallManager.session.value ?: return
                if (!s.meeting || !s.meetingJoined || gid != s.groupId) return
                // A join request from another system id gets no answer.
                if (GroupCallManager.callSystemId != sysId) return
                json.optString("text").takeIf { it.isNotEmpty() }?.let { name ->
                    if (GroupCallManager.memberNames.value[sender].isNullOrEmpty()) GroupCallManager.memberNames.value += (sender to name)
                }
                // Reply to the device that sent the request.
                val req = JSONObject().put("text", Identity.name()).put("groupId", s.groupId).put("meeting", true)
                // The ACCEPT is addressed to the requesting device only, so the member's other
                // devices do not join.
                senderDevice?.let { req.put("targetDevice", it) }
                SignalingClient.send("GROUP_CALL_ACCEPT", sender, req)
                GroupCallManager.roster.add(sender)
                GroupCallManager.connectMesh()
                return
            }
            val gname = json.optString("groupName")
            val text = json.optString("text")
            val isVideo = json.optBoolean("video")
            val isAdhoc = json.optBoolean("adhoc")
            val names = json.optJSONObject("participantNames")?.let { j ->
                j.keys().asSequence().associateWith { j.optString(it) }
            } ?: emptyMap()
            GroupCallManager.presentIncoming(gid, gname, sender, text, isVideo, sysId, isAdhoc, names, senderDevice)
        }
    }
}
