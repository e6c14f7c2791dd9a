package com.seldaro.ai.llama

/** Per-call chat parameters. */
data class ChatParams(
    val maxTokens: Int? = null,
    val temperature: Float = 0.7f,
    val stop: List<String> = emptyList(),
    val loraScales: Map<Int, Float>? = null,
)
