/*
 * Turns a per-entry content-type function into one that takes a list index, passing through null
 * results unchanged.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.mcp.ContextEntry

private class EntryCardTypeAt(
    private val contentType: (ContextEntry) -> Any?,
    private val items: List<ContextEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
