package com.seldaro.ai.llama

/**
 * A LoRA adapter file at [path], applied with [scale] (1.0 = full strength).
 */
data class LoraAdapter(val path: String, val scale: Float = 1.0f)
