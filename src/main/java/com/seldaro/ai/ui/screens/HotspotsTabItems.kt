package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.seldaro.ai.indexer.FileHotspot
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.theme.AiSpacing

private class HotspotsTabItems(
    private val items: List<FileHotspot>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Unlike the contributor rows, the card supplies md padding itself, and no click handler
        // is passed.
        PanelCard(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(AiSpacing.md),
            content = HotspotCardContent(items[index])
        )
    }
}
