/*
 * Immutable settings holder where every field has a default, so callers override only what they
 * need through named arguments or copy().
 */
package com.seldaro.ai.llama

data class LlamaConfig(
    val contextTokens: Int = 4096,
    val gpuLayers: Int = -1,
    val threads: Int? = null,
    val batchSize: Int = 512,
    val chatTemplate: String? = null,
    val useJinja: Boolean = false,
    val loraAdapters: List<LoraAdapter> = emptyList(),
    val useMmap: Boolean = true
)
