/*
 * Builds the lazy-list item content for one code chunk: the chunk's row followed by a divider
 * inset by the large spacing. The chunk is taken from items by the index the list passes in.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

class ChunkBrowserChunkItem(
    private val items: List<com.seldaro.ai.model.CodeChunk>,
) {

    /**
     * Any index outside items throws before anything is drawn.
     */
    val invoke: @Composable LazyItemScope.(Int) -> Unit
        get() = {
            val chunk = items[it]
            ChunkRow(chunk)
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = AiSpacing.lg),
                color = AiTheme.colors.borderSubtle
            )
        }
}
