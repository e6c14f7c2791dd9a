/*
 * Holds sampling and length settings, with defaults, for one generation call.
 */
package com.seldaro.ai.llama

data class GenerationParams(
    val maxTokens: Int = 1024,
    val temperature: Float = 0.7f,
    val topK: Int = 40,
    val topP: Float = 0.9f,
    val stopSequences: List<String> = emptyList(),
)
