/*
 * Calls the store's undoLast and shows any failure in the shared error banner.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.seldaro.ai.agent.PendingEditsStore
import com.seldaro.ai.platform.FileSystem

internal suspend fun undoLast(store: PendingEditsStore, fileSystem: FileSystem, errorBanner: MutableState<String?>) {
    // A failure without a message is shown as nothing to undo.
    store.undoLast(fileSystem).onFailure { e ->
        errorBanner.value = "Undo failed: ${e.message ?: "nothing to undo"}"
    }
}
