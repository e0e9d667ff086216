package pro.norritix.shared

/** A conversation in the chat list. [groupId] is set for group chats;
 *  [readOnly] chats block replying. */
data class ActiveChat(
    val norritixId: String,
    val name: String,
    val status: ChatStatus,
    val groupId: Int? = null,
    val readOnly: Boolean = false,
)
