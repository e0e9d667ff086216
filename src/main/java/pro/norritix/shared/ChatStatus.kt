/*
 * Chat states; startChatTimeout ends a chat still WAITING after 45 seconds.
 */
package pro.norritix.shared

enum class ChatStatus { WAITING, ACTIVE }
