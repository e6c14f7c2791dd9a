/*
 * Adapts a per-entry key function into a lookup by position over a fixed entry list.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.mcp.ContextEntry

private class EntryCardKeyAt(
    private val key: (ContextEntry) -> Any,
    private val items: List<ContextEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
