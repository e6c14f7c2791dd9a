/*
 * Returns null for each index after reading items, so bad indices throw.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.mcp.ToolCallRecord

class IndexedItemType(
    val items: List<ToolCallRecord>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index] // validate index
        return null
    }
}
