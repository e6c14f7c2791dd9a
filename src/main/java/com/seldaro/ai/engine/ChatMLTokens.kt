/*
 * Holds the ChatML literals that open and close one message.
 */
package com.seldaro.ai.engine

/**
 * ChatML special-token literals.
 */
internal object ChatMLTokens {
    const val IM_START: String = "<|im_start|>"
    const val IM_END: String = "<|im_end|>"
}
