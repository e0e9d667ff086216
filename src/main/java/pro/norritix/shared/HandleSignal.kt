package pro.norritix.shared

import org.json.JSONObject

/**
 * Dispatche un signal CALL_* reçu vers la machine à états de l'appel 1-1.
 * Seuls les signaux venant du correspondant courant agissent sur l'appel
 * en cours ; les types inconnus sont ignorés.
 *
 * senderDevice désigne l'appareil de l'interlocuteur qui a décroché : il
 * devient la cible de l'appel (targetDevice).
 */
internal suspend fun handleSignal(type: String, sender: String, json: JSONObject) {
    when (type) {
        "CALL_OFFER" -> {
            // L'appel est engagé : libérer le garde d'accusé de réception.
            CallManager.clearCallAckGuard(sender)
            // When no client exists yet, or its engine is still starting, the offer is kept in
            // earlyOffer. A second early offer overwrites the first.
            if (CallManager.currentNorritix == sender) {
                val offer = json.optString("sdp")
                val c = CallManager.client
                if (c != null && c.started) {
                    c.handleRemoteOffer(offer)
                } else {
                    // Pas encore de client démarré : on conserve l'offre pour plus tard.
                    CallManager.earlyOffer = offer
                }
            }
        }
        "CALL_CANDIDATE" -> {
            if (CallManager.currentNorritix == sender) {
                // An empty sdpMid is passed as null, and a missing sdpMLineIndex reads as 0.
                CallManager.client?.handleRemoteCandidate(
                    json.optString("candidate"),
                    json.optString("sdpMid").takeIf { it.isNotEmpty() },
                    json.optInt("sdpMLineIndex"),
                )
            }
        }
        "CALL_ANSWER" -> {
            if (CallManager.currentNorritix == sender) {
                CallManager.client?.handleRemoteAnswer(json.optString("sdp"))
            }
        }
        "CALL_REQUEST" -> {
            // Présente l'appel entrant (nom vide, l'appareil appelant s'il est connu).
            CallManager.presentIncoming(
                sender,
                "",
                json.optBoolean("video"),
                json.optString("senderDevice").takeIf { it.isNotEmpty() },
            )
        }
        "CALL_ESCALATE" -> {
            // Escalade de l'appel 1-1 demandée par le correspondant.
            CallManager.receiveEscalate(sender, json)
        }
        "CALL_ESCALATE_ACK" -> {
            // This is checked against the active call rather than currentNorritix. A missing
            // groupId reaches escalateConfirmed as -1.
            if (CallManager.active.value?.norritixId == sender) {
                CallManager.escalateConfirmed(json.optInt("groupId", -1))
            }
        }
        "CALL_HOLD" -> {
            if (CallManager.currentNorritix == sender) {
                // A missing "held" key reads as false, so it counts as not held.
                CallManager.remoteOnHold.value = json.optBoolean("held")
            }
        }
        "CALL_MUTE" -> {
            // Relais de l'état du micro distant (indication UI).
            if (CallManager.currentNorritix == sender) {
                CallManager.remoteMuted.value = json.optBoolean("muted")
            }
        }
        "CALL_SCREEN" -> {
            // Relais de l'état du partage d'écran distant (indication UI).
            if (CallManager.currentNorritix == sender) {
                val sharing = json.optBoolean("screen")
                CallManager.remoteScreenSharing.value = sharing
                // Met en avant le participant qui partage son écran.
                if (sharing) GroupCallManager.externalPeerStartedSharing(sender)
            }
        }
        "CALL_END" -> {
            if (CallManager.currentNorritix == sender) {
                // Si je peux reprendre l'hébergement du maillage, l'appel
                // continue ; sinon il s'arrête.
                if (!CallManager.becomeMeshHost(sender)) CallManager.teardown(remote = true)
            }
        }
        "CALL_REJECT" -> {
            if (CallManager.outgoing.value?.norritixId == sender) {
                // Le receveur a décliné : on le nomme dans l'avis affiché.
                val who = CallManager.outgoing.value?.name.orEmpty()
                    .ifEmpty { L("This Norritix") }
                 // The name is read from outgoing before teardown runs.
                 CallManager.teardown()
                ChatManager.notices.tryEmit(L("{0} is busy", who))
            }
        }
        "CALL_ACCEPT" -> {
            // outgoing is read once, so the rest of this branch uses this snapshot even after
            // outgoing is cleared and the coroutine suspends.
            val out = CallManager.outgoing.value
            val accDevice = json.optString("senderDevice").takeIf { it.isNotEmpty() }
            if (out != null && out.norritixId == sender) {
                // L'appareil qui décroche devient la cible de l'appel.
                CallSounds.ringback?.invoke(false)
                if (accDevice != null) CallManager.targetDevice = accDevice
                val ack = JSONObject()
                if (accDevice != null) ack.put("targetDevice", accDevice)
                SignalingClient.send("CALL_ACCEPT_ACK", sender, ack)

                // active is set before outgoing is cleared, so the call is never in neither state.
                CallManager.active.value = out
                CallManager.outgoing.value = null
                HistoryStore.record(out.norritixId, out.name,
                    if (out.video) HistoryKind.VIDEO_OUT else HistoryKind.AUDIO_OUT)

                // Récupère la pile TURN puis démarre le client en maître, si
                // l'appel est toujours actif avec ce correspondant.
                val iceServers = CallManager.ensureIce()
                // ensureIce suspends, so the call may have ended or switched peer meanwhile;
                // starting the client without this re-check could revive a call that was already
                // dropped.
                if (CallManager.active.value?.norritixId != sender) return
                CallManager.startClient(asCaller = true, video = out.video, servers = iceServers)
            } else if (CallManager.active.value?.norritixId == sender) {
                // Acceptation reçue alors que l'appel est déjà actif :
                // on renvoie l'accusé.
                val ack = JSONObject()
                if (accDevice != null) ack.put("targetDevice", accDevice)
                SignalingClient.send("CALL_ACCEPT_ACK", sender, ack)
            } else {
                // L'appel n'existe plus de mon côté : si je l'ai annulé il y a
                // moins de deux minutes, je renvoie l'annulation à l'appareil
                // qui vient de décrocher.
                val abortedAt = CallManager.recentCallCancels[sender]
                // The window is 120 000 ms. A cancel at t followed by an accept at t+90 s resends
                // the cancel, while an accept at t+150 s gets no reply.
                val recentAbort = abortedAt != null &&
                    System.currentTimeMillis() - abortedAt < 120_000L
                val ack = JSONObject()
                if (accDevice != null) ack.put("targetDevice", accDevice)
                if (recentAbort) {
                    SignalingClient.send("CALL_CANCEL", sender, ack)
                }
            }
        }
        "CALL_ACCEPT_ACK" -> {
            // L'accusé de réception confirme l'appel : lever le garde.
            CallManager.clearCallAckGuard(sender)
        }
        "CALL_CANCEL" -> {
            // Name and video flag are captured here because incoming is cleared just below.
            if (CallManager.incoming.value?.norritixId == sender) {
                // L'appelant a annulé avant que je réponde : appel manqué.
                val capName = CallManager.incoming.value?.name ?: ""
                val capVideo = CallManager.incoming.value?.video ?: false
                CallSounds.ring?.invoke(false)
                CallManager.incoming.value = null
                CallManager.currentNorritix = null
                CallManager.targetDevice = null
                ChatManager.registerMissedCall(sender, capName, capVideo)
            } else {
                // The abort only happens when this sender is both the active peer and the one
                // whose acknowledgement is still awaited.
                if (CallManager.active.value?.norritixId == sender &&
                    CallManager.awaitingCallAck == sender
                ) {
                    // L'appelant annule alors que l'accusé n'est pas encore
                    // reçu : j'abandonne l'appel non confirmé.
                    CallManager.abortUnconfirmedCall(CallManager.active.value?.name ?: "")
                }
            }
        }
        "CALL_TAKEN" -> {
            // Un de MES autres appareils a répondu : celui-ci arrête de sonner.
            Log.i(
                "NorritixCallMgr",
                "CALL_TAKEN from my other device (ringing=${CallManager.incoming.value != null})"
            )
            // Only a ringing device resets its state, so an already active call is left untouched.
            if (CallManager.incoming.value != null) {
                CallManager.stopRing()
                CallManager.incoming.value = null
                CallManager.currentNorritix = null
                CallManager.targetDevice = null
            }
        }
    }
}
