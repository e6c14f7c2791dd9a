/*
 * Copies one IndexProgress snapshot into the view model's indexing state, using the current file
 * as both status text and current-file value.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.indexer.IndexProgress

internal fun applyIndexProgress(model: AppViewModel, progress: IndexProgress) {
    model._indexStatus.value = progress.currentFile
    model._indexingCurrentFile.value = progress.currentFile
    model._indexingFilesProcessed.value = progress.processedFiles
    model._indexingFilesTotal.value = progress.totalFiles
}
