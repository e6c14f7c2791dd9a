/*
 * Turns a per-result content-type lambda into one that takes a list index, reading from the
 * captured list.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.indexer.HybridSearchResult

class HybridItemsContentType(
    private val contentType: (HybridSearchResult) -> Any?,
    private val items: List<HybridSearchResult>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
