package pro.norritix.shared

/** A group member's emoji on a group message: who ([uuid], [name], [code]) and which [emoji]. */
data class MemberReaction(val uuid: String, val name: String, val code: String, val emoji: String)
