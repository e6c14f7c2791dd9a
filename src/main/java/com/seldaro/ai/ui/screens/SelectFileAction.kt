/*
 * Holds the click handler for one file entry as a reusable () -> Unit object: calling it marks
 * that file as selected and then loads its code chunks into shared state.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.CodeChunk
import com.seldaro.ai.model.FileListResult
import kotlinx.coroutines.CoroutineScope

private class SelectFileAction(
    private val file: FileListResult,
    private val selectedFilePath: MutableState<String>,
    private val scope: CoroutineScope,
    private val repository: AppDataRepository,
    private val chunks: MutableState<List<CodeChunk>>,
    private val kindFilter: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        setSelectedFilePath(selectedFilePath, file.fullPath)
        // loadChunks gets the same fullPath that was just selected, along with the scope,
        // repository, chunk state and kind filter.
        loadChunks(scope, repository, chunks, kindFilter, file.fullPath)
    }
}
