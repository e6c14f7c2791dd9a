package com.seldaro.ai.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.viewmodel.AppViewModel
import org.koin.compose.viewmodel.koinViewModel

/**
 * Scopes the screen to the active directory: if the active directory is part
 * of [directories], reports its id. Otherwise reports the id of the first
 * directory when [fallbackToFirst] is set, or null for an all-projects view.
 * Nothing is reported while [directories] is empty.
 */
@Composable
internal fun ActiveProjectScope(
    directories: List<IndexedDirectory>,
    fallbackToFirst: Boolean = false,
    onScope: (Long?) -> Unit,
) {
    val appViewModel = koinViewModel<AppViewModel>()
    val activeDirectory by appViewModel.activeDirectory.collectAsState()
    // Keyed on both inputs, so the scope is recomputed when the list changes or another directory
    // becomes active.
    LaunchedEffect(directories, activeDirectory) {
        // An empty list reports nothing, so the caller keeps whatever scope it last received.
        if (directories.isEmpty()) return@LaunchedEffect
        // The active id counts only if that directory is in this list.
        val desired = activeDirectory?.id?.takeIf { id -> directories.any { it.id == id } }
            ?: if (fallbackToFirst) directories.first().id else null
        onScope(desired)
    }
}
