package com.seldaro.ai.ui.screens

import com.seldaro.ai.mcp.ToolCallRecord

/**
 * Maps an item index of the log list to the key of its record.
 */
class IndexedItemKey(
    val key: (Int, ToolCallRecord) -> Any,
    val items: List<ToolCallRecord>,
) : Function1<Int, Any> {
    /**
     * The key sees both the position and the record. An index outside items throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
