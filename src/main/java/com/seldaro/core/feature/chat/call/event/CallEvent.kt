/*
 * Holds the chat call API base path and the short action names used with calls.
 */
package com.seldaro.core.feature.chat.call.event

object CallEvent {
  const val api = "/api/chat/call/"

  const val GET = "get"
  const val CREATE = "create"
  const val UPDATE = "update"
  const val DELETE = "delete"
  const val END = "end"
  const val DECLINE = "decline"
  const val RETRIEVE = "retrieve"
}
