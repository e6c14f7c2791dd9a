package com.seldaro.ai.mcp

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwarding Flow that re-emits the current tool list on each source emission.
 */
internal class ToolDispatcherImplSpecialFlow(
    private val source: Flow<Map<*, *>>,
    private val impl: ToolDispatcherImpl,
) : Flow<List<McpTool>> {
    override suspend fun collect(collector: FlowCollector<List<McpTool>>) {
        // The source's value is ignored; each emission re-reads the current tool list from impl.
        source.collect { collector.emit(impl.listTools()) }
    }
}
