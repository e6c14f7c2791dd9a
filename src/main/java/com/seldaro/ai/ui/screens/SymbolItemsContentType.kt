/*
 * Turns a per-symbol content-type lambda into one that takes a list index, reading from the
 * captured list.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.model.SymbolSearchResult

class SymbolItemsContentType(
    private val contentType: (SymbolSearchResult) -> Any?,
    private val items: List<SymbolSearchResult>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
