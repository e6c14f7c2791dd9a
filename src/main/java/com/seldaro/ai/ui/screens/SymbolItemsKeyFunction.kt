/*
 * Turns a per-symbol key lambda into one that takes a list index; out-of-range indexes throw.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.model.SymbolSearchResult

class SymbolItemsKeyFunction(
    private val key: (SymbolSearchResult) -> Any,
    private val items: List<SymbolSearchResult>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
