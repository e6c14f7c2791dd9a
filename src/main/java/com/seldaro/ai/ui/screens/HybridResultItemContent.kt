/*
 * Draws one lazy-list row by index from the captured results, passing the current query and a
 * has-semantic-provider flag, then a divider inset 16 dp on each side.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.indexer.HybridSearchResult

class HybridResultItemContent(
    private val items: List<HybridSearchResult>,
    private val onOpenResult: (String, Int) -> Unit,
    private val query: State<String>,
    private val semanticProvider: State<Any?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val result = items[i]
        // Reading the State values here makes the row recompose when the query or the provider
        // changes.
        val s = query.value
        val z = semanticProvider.value != null
        // Remembered on callback and result, so the same action instance survives recompositions.
        val onClick = remember(onOpenResult, result) { HybridResultOpenAction(onOpenResult, result) }
        HybridResultRow(result, s, z, onClick )
        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
    }
}
