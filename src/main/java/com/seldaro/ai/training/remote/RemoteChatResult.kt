package com.seldaro.ai.training.remote

/** Terminal chat completion. */
data class RemoteChatResult(
    val text: String,
    val backend: String?,
    val finishReason: String?,
    /** Model reported by the backend, if any. */
    val model: String? = null,
)
