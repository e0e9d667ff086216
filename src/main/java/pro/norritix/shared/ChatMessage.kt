package pro.norritix.shared

/**
 * One line of a conversation (1:1 or group). [timestamp] is ms; [audioDuration] and [liveUntil] are
 * seconds, as on the wire. Group messages carry [senderName] / [senderCode] and [groupReactions];
 * a 1:1 message carries the single [reaction] of the other side. [system] lines are notes, not
 * messages of a person.
 */
data class ChatMessage(
    val id: String,
    val text: String,
    val mine: Boolean,
    val timestamp: Long,
    val system: Boolean = false,
    val imageData: String? = null,
    val audioData: String? = null,
    val audioDuration: Double? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val contactCard: String? = null,
    val contactName: String? = null,
    val senderName: String? = null,
    val senderCode: String? = null,
    val quotedAuthorName: String? = null,
    val quotedText: String? = null,
    val quotedForward: Boolean = false,
    val quotedImageData: String? = null,
    val quotedLatitude: Double? = null,
    val quotedLongitude: Double? = null,
    val quotedContactCard: String? = null,
    val quotedContactName: String? = null,
    val quotedDocumentId: String? = null,
    val quotedDocumentName: String? = null,
    val quotedVideoId: String? = null,
    val liveUntil: Double? = null,
    val documentId: String? = null,
    val documentName: String? = null,
    val documentSize: Int? = null,
    val videoId: String? = null,
    val pollId: Int? = null,
    val reaction: String? = null,
    val edited: Boolean = false,
    val stopped: Boolean = false,
    val groupReactions: List<MemberReaction> = emptyList(),
)
