package pro.norritix.shared

/** A 1:1 chat the user received: who sent it. */
data class IncomingChat(val norritixId: String, val name: String)
