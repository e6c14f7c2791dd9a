/*
 * Draws one row of the dead-code list: the item lambda looks up the DeadCodeResult at the given
 * index and renders it with DeadCodeRow.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.seldaro.ai.model.DeadCodeResult

private class DeadCodeAItemContent(
    val items: List<DeadCodeResult>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The LazyItemScope receiver goes unused, and an index outside items throws.
        DeadCodeRow(items.get(index))
    }
}
