/*
 * Dispatches incoming signaling events by their type string and updates the chat state held by
 * ChatManager. The events cover direct and group messages, reactions, edits, deletions, clears,
 * the chat request handshake, live locations and polls. Direct events use the sender id as the
 * conversation key. Group events build their key from groupId and sys through
 * ChatManager.groupKey, and the location and poll events choose between the two by whether groupId
 * is present. Message events parse the JSON into a ChatMessage and append it, then either send a
 * read receipt or count the message as unread and raise a notification. Handshake events move the
 * active chat from WAITING to ACTIVE, or end it, and clear the incoming and pending-accept slots.
 */
package pro.norritix.shared

import java.util.UUID
import org.json.JSONObject

/**
 * Handles one decoded event. type picks the branch, sender is the id of the peer that sent it,
 * json carries the event fields, and sys is passed with groupId to ChatManager.groupKey. The opt*
 * calls read missing JSON fields as empty, zero, false or the given default rather than throwing,
 * so malformed events mostly end in an early return instead of an exception.
 */
internal suspend fun ChatManager.handleChatEvent(
    type: String?,
    sender: String,
    json: JSONObject,
    sys: String?,
) {
    // A null or unrecognised type falls through to the empty else branch at the end, so unknown
    // events are ignored silently.
    when (type) {
        // A direct message delivered by the other side.
        "CHAT_MESSAGE" -> {
            // optString yields an empty string for a missing key, which is why each optional field
            // below is turned into null with ifEmpty; only text stays a possibly empty string.
            val text = json.optString("text")
            val imageData =
                json.optString("imageData").ifEmpty { null }
            val audioData =
                json.optString("audioData").ifEmpty { null }
            val contactCard =
                json.optString("contactCard").ifEmpty { null }
            // A location counts only when both coordinates are present; a lone latitude or
            // longitude is ignored for the message body.
            val hasLocation =
                json.has("latitude") && json.has("longitude")
            val documentId =
                json.optString("docId").ifEmpty { null }
            val videoId =
                json.optString("videoId").ifEmpty { null }
            // A pollId of zero or below, including a missing key, means the message carries no
            // poll.
            val pollId =
                json.optInt("pollId", 0).takeIf { it > 0 }
            val quotedImage =
                json.optString("quotedImageData").ifEmpty { null }
            val quotedName =
                json.optString("quotedAuthorName").ifEmpty { null }
            val quotedVideo =
                json.optString("quotedVideoId").ifEmpty { null }
            val explicitQuotedText =
                json.optString("quotedText").ifEmpty { null }
            val qFwd = json.optBoolean("quotedForward")
            // An explicit quotedText always wins; otherwise a placeholder label is derived. With
            // no quotedText but a quotedVideoId, the quote gets the video label. With
            // quotedImageData present, or a forwarded quote that has only an author name, it gets
            // the photo label, or the video label if this message itself has a videoId. Otherwise
            // the quote text stays null.
            val quotedTextDerived =
                explicitQuotedText ?: when {
                    quotedVideo != null -> L("🎬 Video")
                    quotedImage != null ||
                        (quotedName != null && qFwd) -> {
                        if (videoId != null) L("🎬 Video")
                        else L("📷 Photo")
                    }

                    else -> null
                }
            // Events with nothing to display are dropped here: no text, attachment, location,
            // document, video, poll or quote. A message whose only content is a derived quote
            // still passes.
            if (
                text.isEmpty() &&
                imageData == null &&
                audioData == null &&
                contactCard == null &&
                !hasLocation &&
                documentId == null &&
                videoId == null &&
                pollId == null &&
                quotedTextDerived == null
            ) return
            // When the payload has no msgId, a random UUID is used. Later reaction, edit, delete
            // or location events that target this message by id therefore cannot match it.
            val msgId =
                json.optString("msgId")
                    .ifEmpty { UUID.randomUUID().toString() }
            // Dependent fields are read only when their base field is present. audioDuration
            // defaults to 0.0 for audio, contactName and documentName fall back to default labels,
            // and documentSize falls back to 0. Quoted coordinates and liveUntil are read only
            // when their keys exist, so absent values stay null instead of becoming NaN. The
            // timestamp is this device's receive time, not a time taken from the payload.
            val newMsg = ChatMessage(
                id = msgId,
                text = text,
                mine = false,
                timestamp = System.currentTimeMillis(),
                imageData = imageData,
                audioData = audioData,
                audioDuration =
                    if (audioData != null) json.optDouble(
                        "audioDuration",
                        0.0,
                    ) else null,
                latitude =
                    if (hasLocation) json.optDouble("latitude") else null,
                longitude =
                    if (hasLocation) json.optDouble("longitude") else null,
                contactCard = contactCard,
                contactName =
                    if (contactCard != null)
                        json.optString(
                            "contactName",
                            L("Contact"),
                        ) else null,
                quotedAuthorName = quotedName,
                quotedText = quotedTextDerived,
                quotedForward = qFwd,
                quotedImageData = quotedImage,
                quotedLatitude =
                    if (json.has("quotedLatitude"))
                        json.optDouble("quotedLatitude") else null,
                quotedLongitude =
                    if (json.has("quotedLongitude"))
                        json.optDouble("quotedLongitude") else null,
                quotedContactCard =
                    json.optString("quotedContactCard").ifEmpty { null },
                quotedContactName =
                    json.optString("quotedContactName").ifEmpty { null },
                quotedDocumentId =
                    json.optString("quotedDocId").ifEmpty { null },
                quotedDocumentName =
                    json.optString("quotedDocName").ifEmpty { null },
                quotedVideoId = quotedVideo,
                liveUntil =
                    if (json.has("liveUntil"))
                        json.optDouble("liveUntil") else null,
                documentId = documentId,
                documentName =
                    if (documentId != null)
                        json.optString("docName", L("Document")) else null,
                documentSize =
                    if (documentId != null)
                        json.optInt("docSize") else null,
                videoId = videoId,
                pollId = pollId,
            )
            // Only a message that append accepts goes on to the read receipt, unread count and
            // notification; a false return ends handling here.
            if (!ChatManager.append(sender, newMsg)) return
            val active = ChatManager.activeChat.value
            // A read receipt is sent only when this sender's chat is the active one and the app is
            // in the foreground. In every other case, including an open chat while the app is
            // backgrounded, the message is counted as unread and a notification is attempted.
            if (
                active?.norritixId == sender &&
                AppFocus.isForeground
            ) {
                SignalingClient.send(
                    "CHAT_READ",
                    sender,
                )
            } else {
                ChatManager.bumpUnread(sender)
                // The title comes from the friends list first, then from the payload's senderName,
                // and finally from the generic new-message label.
                val senderName =
                    FriendManager.friends.value
                        .firstOrNull { it.uuid == sender }
                        ?.name ?: json.optString("senderName")
                        .ifEmpty { null }
                // The body prefers the message text, then summaryText for media-only messages,
                // then the generic label when the summary is also empty.
                ChatManager.notifyIfBackgrounded(
                    conversationId = sender,
                    title =
                        senderName ?: L(
                            "New message",
                        ),
                    body =
                        if (newMsg.text.isNotEmpty()) newMsg.text
                        else newMsg.summaryText().ifEmpty {
                            L("New message")
                        },
                    openNorritixId = sender,
                    openName = senderName,
                )
            }
        }

        // A request to start a chat.
        "CHAT_REQUEST" -> {
            // Request handling is left entirely to onRequest; no field of json is used.
            ChatManager.onRequest(sender)
        }

        // The other side accepted: activate the chat on this device.
        "CHAT_ACCEPT" -> {
            // Only the current active chat is checked, and only while it is WAITING or ACTIVE for
            // this sender. Any other accept falls to the recent-cancel test. With no recorded
            // cancel the lookup gives 0L, so the elapsed time equals the whole clock value and is
            // far above 120_000. A cancel recorded 90_000 ms ago gives 90_000 < 120_000 and sends
            // CHAT_CLOSE.
            val m = ChatManager.activeChat.value
            if (
                m != null &&
                m.norritixId == sender &&
                m.status == ChatStatus.WAITING
            ) {
                // Confirm to the accepter, then switch to active.
                SignalingClient.send(
                    "CHAT_ACCEPT_ACK",
                    sender,
                )
                // copy changes only the status. A repeated CHAT_ACCEPT then lands in the ACTIVE
                // branch and just re-sends the acknowledgement, so repeats add no further system
                // line or notice.
                ChatManager.activeChat.value =
                    m.copy(
                        status = ChatStatus.ACTIVE,
                    )
                // Adds a local system line to the sender's transcript, using a fallback label when
                // the chat has no name.
                ChatManager.appendSystem(
                    sender,
                    L(
                        "{0} accepted the chat",
                        m.name.ifEmpty {
                            L("Norritix")
                        },
                    ),
                )
                ChatManager.notices.tryEmit(
                    L("Your chat request has been accepted"),
                )
                // Nearby visibility is suppressed once the chat turns active. CHAT_CLOSE later
                // reads chatVisibilitySuppressed and calls restoreNearbyVisibility.
                ChatManager.suppressNearbyVisibility()
            } else if (
                m != null &&
                m.norritixId == sender &&
                m.status == ChatStatus.ACTIVE
            ) {
                // Already active: confirm again.
                SignalingClient.send(
                    "CHAT_ACCEPT_ACK",
                    sender,
                )
            } else if (
                System.currentTimeMillis() -
                (ChatManager.recentCancels[sender]
                    ?: 0L) <
                120_000
            ) {
                // A cancel for this sender was recorded less than two
                // minutes ago: close the chat.
                SignalingClient.send(
                    "CHAT_CLOSE",
                    sender,
                )
            }
        }

        // A reaction on a direct message (empty text clears it).
        "CHAT_REACTION" -> {
            // An empty msgId makes the event a no-op. Empty text sets the reaction to null, and
            // any other text replaces the single reaction held on that message.
            val targetId = json.optString("msgId")
            if (targetId.isNotEmpty()) {
                val emoji =
                    json.optString("text").ifEmpty { null }
                ChatManager.update(
                    sender,
                    targetId,
                ) { it.copy(reaction = emoji) }
            }
        }

        // The other side edited a message.
        "CHAT_EDIT" -> {
            val targetId = json.optString("msgId")
            val newText = json.optString("text")
            // Empty text is never applied as an edit, so an edit cannot blank a message.
            if (targetId.isNotEmpty() && newText.isNotEmpty()) {
                ChatManager.update(
                    sender,
                    targetId,
                ) {
                    // Own and system messages are returned unchanged, so this event only rewrites
                    // messages that arrived from the peer, and marks them edited.
                    if (it.mine || it.system) it
                    else it.copy(text = newText, edited = true)
                }
            }
        }

        // The other side removed a single message.
        "CHAT_DELETE" -> {
            val targetId = json.optString("msgId").ifEmpty { null }
            // The message is removed only if this sender's transcript holds it as neither mine nor
            // a system line; this event never removes own or system messages.
            if (
                targetId != null &&
                ChatManager.transcript(sender).any {
                    it.id == targetId && !it.mine && !it.system
                }
            ) ChatManager.remove(sender, targetId)
        }

        "CHAT_READ" -> ChatManager.markMineRead(sender)

        // A live location moved: update the coordinates of its message.
        "LOCATION_UPDATE" -> {
            val targetId = json.optString("msgId")
            // groupId defaults to -1 and only values >= 0 count, so 0 is a valid group id. Without
            // a groupId the update targets the direct conversation with sender.
            val gid =
                json.optInt("groupId", -1).takeIf { it >= 0 }
            val key =
                if (gid != null)
                    ChatManager.groupKey(gid, sys)
                else sender
            // Needs a msgId and a latitude key. Both coordinates of the matching message are
            // replaced, while its other fields are kept.
            if (targetId.isNotEmpty() && json.has("latitude")) {
                ChatManager.update(
                    key,
                    targetId,
                ) {
                    it.copy(
                        latitude = json.optDouble("latitude"),
                        longitude = json.optDouble("longitude"),
                    )
                }
            }
        }

        // A live location was stopped by its owner.
        "LOCATION_STOP" -> {
            // The same groupId rule picks a group or direct conversation as for LOCATION_UPDATE.
            val gid =
                json.optInt("groupId", -1).takeIf { it >= 0 }
            val key =
                if (gid != null)
                    ChatManager.groupKey(gid, sys)
                else sender
            val targetId = json.optString("msgId").ifEmpty { null }
            if (targetId != null) {
                // The message is marked stopped rather than removed, so its last coordinates stay
                // visible.
                ChatManager.update(
                    key,
                    targetId,
                ) { it.copy(stopped = true) }
            }
        }

        // The sender cleared the chat: drop their messages here.
        "CHAT_CLEAR" -> {
            // transcript's list is edited in place. removeAll returns true only if something was
            // removed, so saving and refreshing the open view happen only on a change. Own and
            // system messages are kept; only the sender's incoming ones go.
            val list = ChatManager.transcript(sender)
            if (list.removeAll { !it.mine && !it.system }) {
                ChatStore.save(sender, list)
                if (
                    ChatManager.activeChat.value
                        ?.norritixId == sender
                ) {
                    // toList hands observers a new list instance rather than the list that was
                    // just edited.
                    ChatManager.messages.value = list.toList()
                }
            }
        }

        // The other side refused the chat request.
        "CHAT_REJECT" -> {
            // Only a WAITING request to this sender is ended; a reject for an already active chat
            // or for another peer is ignored.
            val m = ChatManager.activeChat.value
            if (
                m != null &&
                m.norritixId == sender &&
                m.status == ChatStatus.WAITING
            ) {
                // The name is taken from m, captured before endChat runs.
                val souName =
                    m.name.ifEmpty { L("This Norritix") }
                ChatManager.endChat()
                // The blocked flag only chooses the notice text; both paths end the chat the same
                // way.
                ChatManager.notices.tryEmit(
                    if (json.optBoolean("blocked")) {
                        L(
                            "{0} has chosen not to be connected",
                            souName,
                        )
                    } else {
                        L(
                            "{0} is currently busy",
                            souName,
                        )
                    },
                )
            }
        }

        // The other side closed the chat or withdrew its request.
        "CHAT_CLOSE" -> {
            // Three independent checks follow, each matched against sender: the active chat, the
            // incoming request and the pending accept. All three run, so one CHAT_CLOSE can clear
            // more than one of them.
            ChatManager.activeChat.value
                ?.takeIf { it.norritixId == sender }
                ?.let { chat ->
                    val who = chat.name.ifEmpty { L("Norritix") }
                    // Read before endChat and restoreNearbyVisibility, so it reflects the
                    // suppression set when the chat was accepted. That value decides whether a
                    // friend offer is shown afterwards.
                    val wasRequestChat =
                        ChatManager.chatVisibilitySuppressed
                    ChatManager.endChat()
                    ChatManager.restoreNearbyVisibility()
                    ChatManager.notices.tryEmit(
                        L("{0} closed the chat", who),
                    )
                    if (wasRequestChat) {
                        ChatManager.presentFriendOffer(
                            chat.norritixId,
                            chat.name,
                        )
                    }
                }
            // An incoming request that the peer withdrew is cleared and a notice is emitted.
            ChatManager.incoming.value
                ?.takeIf { it.norritixId == sender }
                ?.let { inc ->
                    ChatManager.incoming.value = null
                    ChatManager.notices.tryEmit(
                        L(
                            "{0} canceled the Chat",
                            inc.name.ifEmpty { L("Norritix") },
                        ),
                    )
                }
            // A pending accept from this sender is dropped together with its job. The job is
            // cancelled first, then both fields are nulled.
            ChatManager.pendingAccept
                ?.takeIf { it.norritixId == sender }
                ?.let { inc ->
                    ChatManager.pendingAcceptJob?.cancel()
                    ChatManager.pendingAcceptJob = null
                    ChatManager.pendingAccept = null
                    ChatManager.notices.tryEmit(
                        L(
                            "{0} cancelled the Chat request",
                            inc.name.ifEmpty { L("This Norritix") },
                        ),
                    )
                }
        }

        // The requester confirmed our accept: open the chat.
        "CHAT_ACCEPT_ACK" -> {
            // Only a pending accept from this sender is opened. Its job is cancelled and both
            // fields are cleared before openAcceptedChat runs, so they are already empty when the
            // chat opens.
            ChatManager.pendingAccept
                ?.takeIf { it.norritixId == sender }
                ?.let { inc ->
                    ChatManager.pendingAcceptJob?.cancel()
                    ChatManager.pendingAcceptJob = null
                    ChatManager.pendingAccept = null
                    ChatManager.openAcceptedChat(inc)
                }
        }

        // Group chat: a message addressed to a whole group.
        "GROUP_MESSAGE" -> {
            // A group message without a groupId >= 0 is dropped before anything is parsed.
            val groupId =
                json.optInt("groupId", -1).takeIf { it >= 0 }
                    ?: return
            val key =
                ChatManager.groupKey(
                    groupId,
                    sys,
                )
            val gText = json.optString("text")
            val gImage =
                json.optString("imageData").ifEmpty { null }
            val gVideo =
                json.optString("videoId").ifEmpty { null }
            val gAudio =
                json.optString("audioData").ifEmpty { null }
            val gCard =
                json.optString("contactCard").ifEmpty { null }
            val gHasLoc =
                json.has("latitude") && json.has("longitude")
            val gDocId =
                json.optString("docId").ifEmpty { null }
            val gPollId =
                json.optInt("pollId", 0).takeIf { it > 0 }
            val gQuotedImage =
                json.optString("quotedImageData").ifEmpty { null }
            val gQuotedName =
                json.optString("quotedAuthorName").ifEmpty { null }
            val gQuotedVideo =
                json.optString("quotedVideoId").ifEmpty { null }
            val gQuotedExplicit =
                json.optString("quotedText").ifEmpty { null }
            val gQFwd = json.optBoolean("quotedForward")
            // Same quote-label derivation as for direct messages, using this group message's own
            // fields.
            val gQuotedDerived =
                gQuotedExplicit ?: when {
                    gQuotedVideo != null -> L("🎬 Video")
                    gQuotedImage != null ||
                        (gQuotedName != null && gQFwd) -> {
                        if (gVideo != null) L("🎬 Video")
                        else L("📷 Photo")
                    }

                    else -> null
                }
            // Same emptiness test as for direct messages. The meeting signals below are read only
            // from messages that pass it.
            if (
                gText.isEmpty() &&
                gImage == null &&
                gVideo == null &&
                gQuotedDerived == null &&
                gAudio == null &&
                gCard == null &&
                !gHasLoc &&
                gDocId == null &&
                gPollId == null
            ) return
            // Signals carried by group messages:
            //  - "meetingAbsent": the group's members changed -> notify;
            //  - "meetingStart" / "meetingEnd" / "meetingEnded": the
            //    group's meeting state -> apply it.
            if (json.optBoolean("meetingAbsent")) {
                // The id is read again from json with a -1 default; here it always equals groupId,
                // because groupId already passed the >= 0 check.
                GroupManager.membersChanged.tryEmit(
                    json.optInt(
                        "groupId",
                        -1,
                    ),
                )
            }
            // A meeting update is applied only when meetingStart is positive. A missing or zero
            // meetingEnd is passed as null, and meetingEnded defaults to false.
            json.optLong(
                "meetingStart",
                0L,
            ).takeIf { it > 0L }?.let { start ->
                GroupManager.applyMeetingUpdate(
                    groupId = json.optInt("groupId", -1),
                    systemId = sys,
                    name = json.optString("groupName"),
                    startEpoch = start,
                    endEpoch =
                        json.optLong(
                            "meetingEnd",
                            0L,
                        ).takeIf { it > 0L },
                    by = json.optString("senderName"),
                    ended = json.optBoolean("meetingEnded"),
                )
            }
            // Group messages also record senderName and senderCode, which feed the notification
            // label and poll pins. The groupSystem flag can mark a message as a system line.
            val gMsg =
                ChatMessage(
                    id =
                        json.optString("msgId")
                            .ifEmpty {
                                UUID.randomUUID()
                                    .toString()
                            },
                    text = gText,
                    mine = false,
                    timestamp =
                        System.currentTimeMillis(),
                    system =
                        json.optBoolean("groupSystem"),
                    imageData = gImage,
                    audioData = gAudio,
                    audioDuration =
                        if (gAudio != null)
                            json.optDouble(
                                "audioDuration",
                                0.0,
                            ) else null,
                    latitude =
                        if (gHasLoc)
                            json.optDouble("latitude") else null,
                    longitude =
                        if (gHasLoc)
                            json.optDouble("longitude") else null,
                    contactCard = gCard,
                    contactName =
                        if (gCard != null)
                            json.optString(
                                "contactName",
                                L("Contact"),
                            ) else null,
                    senderName =
                        json.optString("senderName")
                            .ifEmpty { null },
                    senderCode =
                        json.optString("senderCode")
                            .ifEmpty { null },
                    quotedAuthorName = gQuotedName,
                    quotedText = gQuotedDerived,
                    quotedForward = gQFwd,
                    quotedImageData = gQuotedImage,
                    quotedLatitude =
                        if (json.has(
                                "quotedLatitude",
                            )
                        )
                            json.optDouble(
                                "quotedLatitude",
                            ) else null,
                    quotedLongitude =
                        if (json.has(
                                "quotedLongitude",
                            )
                        )
                            json.optDouble(
                                "quotedLongitude",
                            ) else null,
                    quotedContactCard =
                        json.optString("quotedContactCard").ifEmpty { null },
                    quotedContactName =
                        json.optString("quotedContactName").ifEmpty { null },
                    quotedDocumentId =
                        json.optString("quotedDocId").ifEmpty { null },
                    quotedDocumentName =
                        json.optString("quotedDocName").ifEmpty { null },
                    quotedVideoId = gQuotedVideo,
                    liveUntil =
                        if (json.has(
                                "liveUntil",
                            )
                        )
                            json.optDouble(
                                "liveUntil",
                            ) else null,
                    documentId = gDocId,
                    documentName =
                        if (gDocId != null)
                            json.optString("docName", L("Document")) else null,
                    documentSize =
                        if (gDocId != null)
                            json.optInt("docSize") else null,
                    videoId = gVideo,
                    pollId = gPollId,
                )
            // As with direct messages, a false return from append ends handling before any unread
            // count or notification.
            if (!ChatManager.append(key, gMsg)) return
            // Group conversations share activeChat with direct chats, so the group key is compared
            // against norritixId.
            val openActive =
                ChatManager.activeChat.value
                    ?.norritixId == key
            if (
                openActive &&
                AppFocus.isForeground
            ) {
                // The group is open on screen: nothing to count or notify.
                return
            }
            // System lines are stored but never counted as unread or notified. No read receipt is
            // sent for group messages in any case.
            if (!gMsg.system) {
                ChatManager.bumpUnread(key)
                // The group name comes from the known groups list, then from the payload's
                // groupName, then from a default label.
                val groupName =
                    GroupManager.groups.value
                        .firstOrNull { it.id == groupId }
                        ?.name ?: json.optString("groupName")
                        .ifEmpty {
                            L("Group")
                        }
                val senderLabel =
                    gMsg.senderName ?: "Someone"
                // The body prefixes the sender label. A member with no senderName shows as
                // "Someone: " followed by the text, or the summary, or the generic label.
                ChatManager.notifyIfBackgrounded(
                    conversationId = key,
                    title = groupName,
                    body =
                        "$senderLabel: " +
                            (
                                if (gMsg.text.isNotEmpty()) gMsg.text
                                else gMsg.summaryText()
                                    .ifEmpty {
                                        L("New message")
                                    }
                            ),
                    openGroupId = groupId,
                    openGroupName = groupName,
                )
            }
        }

        // Group chat: a single message was deleted.
        "GROUP_DELETE" -> {
            val groupId =
                json.optInt("groupId", -1).takeIf { it >= 0 }
            val key =
                if (groupId != null)
                    ChatManager.groupKey(
                        groupId,
                        sys,
                    )
                else sender
            val delId = json.optString("msgId")
            // Removal needs both a groupId and a non-empty msgId. Unlike CHAT_DELETE, any message
            // with that id in the group transcript is removed, own and system lines included.
            if (groupId != null && delId.isNotEmpty()) {
                // Chat history: only this specific message disappears.
                ChatManager.remove(
                    key,
                    delId,
                )
            }
        }

        // Group chat: a member's emoji reaction on a group message
        // (empty text removes it).
        "GROUP_REACTION" -> {
            // A reaction without a valid groupId or msgId is ignored.
            val groupId =
                json.optInt("groupId", -1).takeIf { it >= 0 }
                    ?: return
            val targetId =
                json.optString("msgId").ifEmpty { null }
                    ?: return
            val emoji = json.optString("text")
            ChatManager.update(
                ChatManager.groupKey(
                    groupId,
                    sys,
                ),
                targetId,
            ) {
                // Each member holds at most one reaction per message. The sender's earlier entry
                // is filtered out, then the new one is appended unless the text is empty. Example:
                // with reactions A 👍 and B ❤️, sender A sending 😂 gives B ❤️ then A 😂, and A
                // sending empty text leaves only B ❤️.
                val others =
                    it.groupReactions.filter {
                        r -> r.uuid != sender
                    }
                it.copy(
                    groupReactions =
                        if (emoji.isEmpty()) others
                        else others +
                            MemberReaction(
                                sender,
                                json.optString("senderName"),
                                json.optString("senderCode"),
                                emoji,
                            ),
                )
            }
        }

        // Group chat: an author edited their message.
        "GROUP_EDIT" -> {
            val groupId =
                json.optInt("groupId", -1).takeIf { it >= 0 }
            val targetId = json.optString("msgId")
            val newText = json.optString("text")
            if (
                groupId != null && targetId.isNotEmpty() &&
                newText.isNotEmpty()
            ) {
                ChatManager.update(
                    ChatManager.groupKey(
                        groupId,
                        sys,
                    ),
                    targetId,
                ) {
                    // Only own messages are protected here. Unlike CHAT_EDIT, group system lines
                    // can be rewritten.
                    if (it.mine) it
                    else it.copy(text = newText, edited = true)
                }
            }
        }

        // Group chat: the whole conversation is cleared.
        "GROUP_CLEAR" -> {
            val groupId =
                json.optInt("groupId", -1).takeIf { it >= 0 }
            if (groupId != null) {
                val key =
                    ChatManager.groupKey(groupId, sys)
                // Unlike CHAT_CLEAR, this empties the whole group transcript, own messages
                // included. The in-memory list is cleared if present, and an empty list is saved.
                ChatManager.store[key]?.clear()
                ChatStore.save(key, emptyList())
                if (
                    ChatManager.activeChat.value?.norritixId == key
                ) {
                    ChatManager.messages.value = emptyList()
                }
                // The clear also resets the group's unread count and removes all its pinned polls.
                ChatManager.clearUnread(key)
                ChatManager.clearPinnedPolls(key)
            }
        }

        // A poll changed: notify its observers.
        "POLL_UPDATE" -> {
            val updatedId =
                json.optInt("pollId", 0).takeIf {
                    it > 0
                }
            if (updatedId != null) {
                // Only the poll id is emitted; no transcript is changed by this event.
                PollUpdates.emit(updatedId)
            }
        }

        // A poll was pinned until the given time (seconds).
        "POLL_PIN" -> {
            val pinnedId =
                json.optInt("pollId", 0).takeIf {
                    it > 0
                } ?: return
            // pinnedUntil is in seconds, and a missing or non-positive value means no pin is set.
            // Example: 12.5 becomes untilMs 12500.
            val until = json.optDouble("pinnedUntil", 0.0)
            if (until <= 0.0) return
            val groupId =
                json.optInt("groupId", -1).takeIf {
                    it >= 0
                }
            // The same groupId rule as for live locations picks a group or direct conversation.
            val key =
                if (groupId != null)
                    ChatManager.groupKey(
                        groupId,
                        sys,
                    )
                else sender
            // The first message in the transcript that carries this poll supplies messageId and
            // senderCode. If none is found, messageId is an empty string and senderCode is null.
            val pollMsg =
                ChatManager.transcript(
                    key,
                ).firstOrNull {
                    it.pollId == pinnedId
                }
            // A pin received here is always stored with refused set to false, and it replaces
            // whatever setPinnedPoll keeps for this conversation.
            ChatManager.setPinnedPoll(
                key,
                PinnedPollRef(
                    id = pinnedId,
                    messageId = pollMsg?.id ?: "",
                    question = json.optString("text"),
                    untilMs = (until * 1000).toLong(),
                    refused = false,
                    senderCode = pollMsg?.senderCode,
                ),
            )
        }

        // A poll was unpinned.
        "POLL_UNPIN" -> {
            val unpinnedId =
                json.optInt("pollId", 0).takeIf {
                    it > 0
                } ?: return
            val groupId =
                json.optInt("groupId", -1).takeIf {
                    it >= 0
                }
            val key =
                if (groupId != null)
                    ChatManager.groupKey(
                        groupId,
                        sys,
                    )
                else sender
            // Clears the pin for this poll id from the chosen conversation. A missing or
            // non-positive pollId already returned above.
            ChatManager.clearPinnedPoll(
                key,
                unpinnedId,
            )
        }

        else -> {}
    }
}
