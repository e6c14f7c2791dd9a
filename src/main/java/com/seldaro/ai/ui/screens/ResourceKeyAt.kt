/*
 * Turns a per-resource key function into one taking a list index; an index out of range throws.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.mcp.McpResource

private class ResourceKeyAt(
    private val key: (McpResource) -> Any,
    private val items: List<McpResource>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
