package com.seldaro.ai.viewmodel

import com.seldaro.ai.indexer.IndexProgress

/**
 * Forward an incremental catch-up scan's per-file progress to the shared indexing status.
 */
internal class CatchUpProgressHandler(private val model: AppViewModel) {

    fun handle(progress: IndexProgress) {
        // Both fields take the same file, so status text and current-file never disagree.
        model._indexStatus.value = "Catching up: ${progress.currentFile}"
        model._indexingCurrentFile.value = progress.currentFile
    }
}
