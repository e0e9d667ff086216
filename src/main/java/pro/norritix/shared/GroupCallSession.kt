package pro.norritix.shared

/** A live group call. */
data class GroupCallSession(
    val groupId: Int,
    val name: String,
    val video: Boolean,
    val isInitiator: Boolean,
    val systemId: String? = null,
    val adhoc: Boolean = false,
    val externalPeer: String? = null,
    // Who initiated the call; empty when not known.
    val initiatorId: String = "",
    val meeting: Boolean = false,
    val meetingJoined: Boolean = false,
)
