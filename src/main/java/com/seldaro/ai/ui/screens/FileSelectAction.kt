/*
 * A no-argument callable that marks one file's full path as selected, then hands that same path,
 * along with the symbol list and kind filter states, to loadSymbols on the given scope.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.model.FileStructureEntry
import kotlinx.coroutines.CoroutineScope

// Tapping a file selects it for the symbol browser and loads its symbols.
private class FileSelectAction(
    private val file: FileListResult,
    private val selectedFilePath: MutableState<String?>,
    private val scope: CoroutineScope,
    private val repository: AppDataRepository,
    private val symbols: MutableState<List<FileStructureEntry>>,
    private val kindFilter: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The selection is stored before loading begins.
        selectedFilePath.value = file.fullPath
        // Reusing file.fullPath keeps the requested symbols tied to the file just selected.
        scope.loadSymbols(repository, symbols, kindFilter, file.fullPath)
    }
}
