package pro.norritix.shared

/**
 * Hooks the host app installs to show and clear chat notifications.
 */
object ChatNotifier {

    /** Shows a banner / notification for an incoming chat event. */
    @Volatile var postBanner: ((conversationId: String, title: String, body: String, data: Map<String, String>) -> Unit)? = null

    /** Clears notifications for the given conversation. */
    @Volatile var clearFor: ((conversationId: String) -> Unit)? = null

    /** Clears the incoming-chat notification. */
    @Volatile var clearIncomingChat: (() -> Unit)? = null
}
