/*
 * Turns a per-result key lambda into one that takes a list index; an out-of-range index throws.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.indexer.HybridSearchResult

class HybridItemsKeyFunction(
    private val key: (HybridSearchResult) -> Any,
    private val items: List<HybridSearchResult>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
