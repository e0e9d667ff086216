package pro.norritix.shared

/**
 * Call limits and add-to-call policy.
 *
 * [MAX_PARTICIPANTS] is the party-call ceiling.
 *
 * [ANY_MEMBER_MAY_ADD] lets every participant add a seat to a live call.
 *
 * [ADD_OUTSIDE_GROUP] lets adds target members outside the current group.
 *
 * [ADD_RING_TIMEOUT_MS] is how long a dialed add-invite rings before timing
 * out (ms).
 */
object CallLimits {
    /** Max participants per party call. */
    const val MAX_PARTICIPANTS: Int = 4

    /** Every member may add to a call. */
    const val ANY_MEMBER_MAY_ADD: Boolean = true

    /** Adds may target members outside the group. */
    const val ADD_OUTSIDE_GROUP: Boolean = true

    /** Add-invite ring timeout (ms). */
    const val ADD_RING_TIMEOUT_MS: Long = 45_000
}
