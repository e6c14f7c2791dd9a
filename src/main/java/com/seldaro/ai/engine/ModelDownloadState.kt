/*
 * Sealed hierarchy of model download states, so a when expression over it can be exhaustive; only
 * Downloading and Error carry data.
 */
package com.seldaro.ai.engine

sealed class ModelDownloadState {
    data object Idle : ModelDownloadState()

    data object Checking : ModelDownloadState()

    data class Downloading(
        val progress: Float,
        val downloadedBytes: Long,
        val totalBytes: Long,
        /** Estimated remaining milliseconds; -1L means not yet calculable. */
        val etaMs: Long = -1L,
    ) : ModelDownloadState()

    data object Verifying : ModelDownloadState()

    data object Extracting : ModelDownloadState()

    data object Ready : ModelDownloadState()

    /**
     * An Error built with just a message reports DownloadFailure.Transport as its cause.
     */
    data class Error(
        val message: String,
        val cause: DownloadFailure = DownloadFailure.Transport,
    ) : ModelDownloadState()
}
