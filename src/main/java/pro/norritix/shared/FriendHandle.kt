package pro.norritix.shared

import org.json.JSONObject

/**
 * Dispatch an inbound friendship signal
 * ( FRIEND_REQUEST / FRIEND_ACCEPT / UNFRIEND / NOFRIEND ) to the toast, the local
 * friend set / pending state and the "friends" system line.
 */
internal suspend fun handleFriendEvent(type: String?, sender: String, name: String) {
    // A null or unrecognised type matches no branch, so the event is ignored.
    when (type) {
        "FRIEND_ACCEPT" -> {
            // The other Norritix accepted our FRIEND_REQUEST : clear the pending
            // state, add them to the friend set, tell the user on both the toast
            // and the system line, then re-pull the friends list.
            FriendManager.pendingOutgoing.value = FriendManager.pendingOutgoing.value - sender
            // pendingSince is cleared with pendingOutgoing so the two never disagree about who is
            // still pending.
            FriendManager.pendingSince.remove(sender)
            FriendManager.friendIds.value = FriendManager.friendIds.value + sender
            FriendManager.notePending(sender, true)
            // The toast and the system line carry the same text. An empty name falls back to a
            // generic label.
            ChatManager.notices.tryEmit(W(L("You're friends now with {0}", name.ifEmpty { L("this Norritix") })))
            ChatManager.addFriendSystemLine(sender, W(L("You're friends now with {0}", name.ifEmpty { L("this Norritix") })))
            // The local sets are updated first so the UI changes at once. refresh() then re-pulls
            // the list from the server.
            FriendManager.refresh()
        }
        "UNFRIEND" -> {
            // Removal : drop them from the local friend set AND from the sent /
            // received pending state, and surface it as a system toast.
            FriendManager.friends.value = FriendManager.friends.value.filterNot { it.uuid == sender }
            // friendIds must drop the sender too. Otherwise a later FRIEND_REQUEST from them would
            // hit the silent re-accept branch instead of showing an invitation.
            FriendManager.friendIds.value = FriendManager.friendIds.value - sender
            FriendManager.notePending(sender, false)
            FriendManager.pendingOutgoing.value = FriendManager.pendingOutgoing.value - sender
            FriendManager.pendingSince.remove(sender)
            ChatManager.notices.tryEmit(W(L("{0} ended the friendship", name.ifEmpty { L("A Norritix") }),
                L("{0} removed you from their Contacts", name.ifEmpty { L("A Norritix") })))
        }
        "FRIEND_REQUEST" -> {
            // friendIds alone decides between silently re-accepting and raising an invitation.
            if (sender in FriendManager.friendIds.value) {
                // We ALREADY consider them a friend : re-accept silently —
                // re-assert the bond locally (notePending + persistAdd) AND tell
                // the sender the bond is alive with a FRIEND_ACCEPT.
                Log.i("NorritixFriend", "friend request from friend ${sender.take(8)}… — re-accepting")
                FriendManager.notePending(sender, true)
                FriendManager.persistAdd(Identity.norritixId(), sender)
                // The reply's "text" carries our own display name.
                SignalingClient.send("FRIEND_ACCEPT", sender, JSONObject().put("text", Identity.name()))
            } else {
                // Retirer toute banniere de chat promue du meme pair : l'invitation
                // ami reste l'UI unique.
                ChatManager.dismissFriendOffer(sender)
                // A new friend request lands as an INVITATION, not silently.
                Log.i("NorritixFriend", "friend request from ${sender.take(8)}…")
                // A frame without a name costs a lookup. A null or empty result still yields an
                // invitation under a generic label.
                if (name.isNotEmpty()) {
                    FriendManager.receiveChatRequest(sender, name)
                } else {
                    // No name in the frame → fetch the sender's name before
                    // posting, then surface the invitation.
                    val resolved = SystemApi.resolveNorritix(sender, Identity.norritixId())?.name.orEmpty()
                    FriendManager.receiveChatRequest(sender, resolved.ifEmpty { L("Norritix") })
                }
            }
        }
        "NOFRIEND" -> {
            // Declined / cancelled : stop showing it pending and tell the user.
            FriendManager.pendingOutgoing.value = FriendManager.pendingOutgoing.value - sender
            // NOFRIEND clears only the pending state. friendIds and friends stay untouched.
            FriendManager.pendingSince.remove(sender)
            ChatManager.notices.tryEmit(W(L("{0} declined your friend request", name.ifEmpty { L("This Norritix") })))
            ChatManager.addFriendSystemLine(sender, W(L("{0} declined your friend request", name.ifEmpty { L("This Norritix") })))
        }
    }
}
