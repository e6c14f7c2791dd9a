package com.seldaro.ai.agent

import com.seldaro.ai.ai.ChatMessage

/** Inputs captured for auto-summarization of the history. */
internal data class SummarizeInput(
    val dropSet: Set<Int>,
    val messagesToDrop: List<ChatMessage>,
    val historySnapshot: List<ChatMessage>,
    val historySize: Int,
)
