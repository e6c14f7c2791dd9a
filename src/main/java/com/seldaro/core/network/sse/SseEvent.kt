package com.seldaro.core.network.sse

/**
 * A single Server-Sent Events frame, accumulated from the stream's wire format.
 *
 * [id] is null when the frame had no `id:` line; callers tracking Last-Event-ID should
 * only update their stored value when this is non-null.
 */
data class SseEvent(
    val id: String? = null,
    val event: String = "message",
    val data: String = "",
)
