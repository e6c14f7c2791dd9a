/*
 * Loads a chosen file and its structure from the repository by path on a coroutine and publishes
 * them through shared Compose state holders. The selected file is written before the structure is
 * requested, so if the second fetch throws, the new file shows beside the old structure while the
 * error message is set.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.model.FileStructureEntry
import com.seldaro.ai.model.IndexedFile
import com.seldaro.ai.platform.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Click action that loads the chosen file and its structure into the screen state,
 * clearing the error message on success and setting it on failure.
 */
private class FileLoadAction(
    private val scope: CoroutineScope,
    private val repository: AppDataRepository,
    private val file: FileListResult,
    private val selectedFile: MutableState<IndexedFile?>,
    private val fileStructure: MutableState<List<FileStructureEntry>?>,
    private val errorMessage: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Returns at once; the fetches run later on the given scope.
        this.scope.launch {
            try {
                this.selectedFile.value = this.repository.fetchFileByPath(this.file.fullPath)
                this.fileStructure.value = this.repository.getFileStructure(this.file.fullPath)
                // Cleared only after both fetches succeed.
                this.errorMessage.value = null
            } catch (e: CancellationException) {
                // CancellationException is itself an Exception, so it is rethrown here first
                // rather than being logged and shown as a load failure.
                throw e
            } catch (t: Exception) {
                Logger.e("CodeBrowserScreen", "Failed to load file ${this.file.fullPath}", t)
                this.errorMessage.value = "Failed to load file: ${t.message}"
            }
        }
    }
}
