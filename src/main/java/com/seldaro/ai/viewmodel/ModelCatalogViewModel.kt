package com.seldaro.ai.viewmodel

import com.seldaro.ai.engine.ModelDownloadState
import com.seldaro.ai.engine.ModelLifecycleState

/**
 * Map the engine's download states onto the model lifecycle.
 */
private fun ModelDownloadState.toLifecycle(): ModelLifecycleState = when (this) {
    is ModelDownloadState.Idle -> ModelLifecycleState.Idle
    // Checking is reported as a download that has not progressed yet.
    is ModelDownloadState.Checking -> ModelLifecycleState.Downloading(
        progress = 0f, downloadedBytes = 0L, totalBytes = 0L, etaSeconds = -1L,
    )
    is ModelDownloadState.Downloading -> ModelLifecycleState.Downloading(
        progress = progress,
        downloadedBytes = downloadedBytes,
        totalBytes = totalBytes,
        etaSeconds = if (etaMs >= 0) etaMs / 1000 else -1L,
    )
    // Extracting and verifying both map to the Verifying lifecycle.
    is ModelDownloadState.Extracting -> ModelLifecycleState.Verifying
    is ModelDownloadState.Verifying -> ModelLifecycleState.Verifying
    is ModelDownloadState.Ready -> ModelLifecycleState.Installed
    is ModelDownloadState.Error -> ModelLifecycleState.Failed(message)
}
