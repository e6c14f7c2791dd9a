package com.seldaro.ai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.seldaro.ai.agent.ContextBudget
import com.seldaro.ai.agent.ContextBudgetEntry

/**
 * Rows differ only by entry, with budget shared; the index must stay below items.size.
 */
class ContextBudgetItemContentAlt(
    private val items: List<ContextBudgetEntry>,
    private val budget: ContextBudget,
) {
    // Item content for a lazy list: renders the budget row at the given index.
    val content: @Composable LazyItemScope.(index: Int) -> Unit = { index ->
        val entry = items[index]
        ContextBudgetRow(entry = entry, budget = budget)
    }
}
