package pro.norritix.shared

/** A poll pinned in a conversation until [untilMs]; [messageId] is the poll's message ("" if unknown). */
data class PinnedPollRef(
    val id: Int,
    val messageId: String,
    val question: String,
    val untilMs: Long,
    val refused: Boolean,
    val senderCode: String?,
)
