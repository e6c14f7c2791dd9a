/*
 * Renders the catalog row at a list index and turns its two callbacks into writes to shared state
 * holders that are read elsewhere.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.seldaro.core.feature.aigateway.model.AiGatewayModel

private class GatewayCatalogItemContent(
    private val items: List<AiGatewayModel>,
    private val editorSeedDelegate: MutableState<GrantEditorSeed?>,
    private val pendingToggleDelegate: MutableState<Pair<AiGatewayModel, Boolean>?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // This throws if index falls outside items, so the caller's item count must match this
        // list.
        val model = items[index]
        CatalogModelRow(
            model,
            {
                editorSeedDelegate.value = model.toGrantEditorSeed()
            },
            {
                // The paired flag is always false here.
                pendingToggleDelegate.value = model to false
            },
        )
    }
}
