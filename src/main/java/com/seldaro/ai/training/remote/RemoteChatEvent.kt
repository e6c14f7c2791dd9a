/*
 * Closed set of chat stream events: an opening with an optional backend, text fragments, and a
 * completion with the final text and finish reason.
 */
package com.seldaro.ai.training.remote

/** Chat stream events. */
sealed interface RemoteChatEvent {
    data class Opened(val backend: String?) : RemoteChatEvent
    data class Delta(val text: String) : RemoteChatEvent
    data class Completed(
        val text: String,
        val backend: String?,
        val finishReason: String?,
    ) : RemoteChatEvent
}
