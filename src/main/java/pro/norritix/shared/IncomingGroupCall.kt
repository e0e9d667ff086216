package pro.norritix.shared

/** An incoming group call offer. */
data class IncomingGroupCall(
    val groupId: Int, val name: String,
    val fromId: String, val fromName: String,
    val video: Boolean,
    /** The call's system id; null for the default system. */
    val systemId: String? = null,
    /** Ad-hoc call. */
    val adhoc: Boolean = false,
    /** The caller's device, if known. */
    val fromDevice: String? = null,
    /** Ringing-since, ms — defaults to the time of creation. */
    val startedAt: Long = System.currentTimeMillis(),
)
