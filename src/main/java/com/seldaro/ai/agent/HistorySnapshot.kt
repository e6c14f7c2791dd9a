package com.seldaro.ai.agent

import com.seldaro.ai.ai.ChatMessage

/** Snapshot of the conversation history. */
internal data class HistorySnapshot(val apiMessages: List<ChatMessage>, val historySize: Int, val unsummarizedCount: Int)
