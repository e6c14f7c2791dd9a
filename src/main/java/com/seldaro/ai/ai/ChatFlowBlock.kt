package com.seldaro.ai.ai

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Warns that the tool definitions are dropped, then forwards every downstream chunk.
internal suspend fun chatFlowBlock(
    model: String,
    tools: List<ToolDefinition>,
    downstream: Flow<ChatChunk>,
    collector: FlowCollector<ChatChunk>
) {
    // Emitted before collecting downstream, so the warning is always the first chunk collectors
    // receive.
    collector.emit(ChatChunk("[Warning] Model '$model' does not support tool calling; ${tools.size} tool definition(s) were ignored."))
    downstream.collect { collector.emit(it) }
}
