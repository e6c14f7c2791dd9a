/*
 * Draws one activity row by index and wires its revert action to the shared revertTarget state.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.seldaro.ai.commerce.AgentActionRecord

@Composable
fun LazyItemScope.ActivityTabItemContent(
    index: Int,
    items: List<AgentActionRecord>,
    revertTarget: MutableState<AgentActionRecord?>,
) {
    val rec = items[index]
    // Keyed on the record, so recompositions reuse one handler until a different record sits at
    // this index.
    val onRevert = remember(rec) { RevertClickHandler(rec, revertTarget) }
    ActivityRow(rec = rec, onRevert = onRevert)
}
