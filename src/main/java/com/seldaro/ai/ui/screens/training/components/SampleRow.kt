package com.seldaro.ai.ui.screens.training.components

import com.seldaro.ai.training.PromptMessage

/**
 * One of the run's prompts joined with every model's answer to it — what
 * a sample card renders regardless of which API shape a surface reads.
 */
data class SampleRow(
    val promptId: String,
    val prompt: List<PromptMessage>?,
    val outputs: List<SampleOutput>,
) {
    /** The prompt's last user turn, else its last message, else a placeholder. */
    val promptText: String
        get() = prompt?.lastOrNull { it.role == "user" }?.content
            ?: prompt?.lastOrNull()?.content
            ?: "(prompt from the eval set)"
}
