/*
 * Renders one row of the pending-edits lazy list: it looks up the edit by index, shows a card
 * whose apply and revert callbacks are action objects, and adds small spacing below it.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.seldaro.ai.agent.PendingEdit
import com.seldaro.ai.agent.PendingEditsStore
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.ui.theme.AiSpacing
import kotlinx.coroutines.CoroutineScope

internal class EditItemContent(
    private val items: List<PendingEdit>,
    private val store: PendingEditsStore,
    private val fileSystem: FileSystem,
    private val scope: CoroutineScope,
    private val errorBanner: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Index is read straight from items, so an index outside the list throws.
        val edit = items[index]
        EditCard(
            edit = edit,
            onApply = remember(scope, store, edit, fileSystem) {
                ApplyEditAction(scope, store, edit, fileSystem, errorBanner)
            },
            onRevert = remember(store, edit) { RevertEditAction(store, edit) },
        )
        Spacer(Modifier.height(AiSpacing.sm))
    }
}
