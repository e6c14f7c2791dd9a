/*
 * Holds string constants for the chat conversation API: one base path, lowercase route segments
 * and two uppercase action names.
 */
package com.seldaro.core.feature.chat.conversation.event

/** Event/path names for Conversation Service. */
object ConversationEvent {
  /**
   * Ends in a slash, so a segment can follow directly, as in "/api/chat/" + create giving
   * /api/chat/create.
   */
  const val api = "/api/chat/"

  const val create = "create"
  const val direct = "direct"
  const val gathering = "gathering"
  const val participants = "participants"
  const val retrieve = "retrieve"
  const val get = "get"
  const val update = "update"
  const val delete = "delete"
  const val unread = "unread"

  @Deprecated("The server mounts no /api/chat/list route (404). Use retrieve.", ReplaceWith("retrieve"))
  const val list = "list"

  /**
   * Each value equals its own constant name.
   */
  const val FIND_USER = "FIND_USER"
  const val MARK_AS_READ = "MARK_AS_READ"
}
