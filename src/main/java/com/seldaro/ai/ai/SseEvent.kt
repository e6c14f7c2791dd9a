/*
 * Holds one parsed server-sent event; by default its type is "message" and its data is empty.
 */
package com.seldaro.ai.ai

data class SseEvent(
    val event: String = "message",
    val data: String = "",
    val id: String? = null,
    val retry: Long? = null
)
