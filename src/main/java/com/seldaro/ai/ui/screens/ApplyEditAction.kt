/*
 * Wraps applying one pending edit as a no-argument callback: each call launches the store's apply
 * for the edit's id in the given scope.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.seldaro.ai.agent.PendingEdit
import com.seldaro.ai.agent.PendingEditsStore
import com.seldaro.ai.platform.FileSystem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ApplyEditAction(
    private val scope: CoroutineScope,
    private val store: PendingEditsStore,
    private val edit: PendingEdit,
    private val fileSystem: FileSystem,
    private val errorBanner: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Only a failure touches the banner; a success leaves any earlier message in place,
            // and a null message shows as unknown.
            store.apply(edit.id, fileSystem).onFailure { e ->
                errorBanner.value = "Apply failed: ${e.message ?: "unknown"}"
            }
        }
    }
}
