/*
 * A click action that opens a hybrid result at its full path and start line.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.indexer.HybridSearchResult

internal class HybridResultOpenAction(
    private val onOpenResult: (String, Int) -> Unit,
    private val result: HybridSearchResult,
) : () -> Unit {
    override fun invoke() {
        onOpenResult(result.fullPath, result.startLine)
    }
}
