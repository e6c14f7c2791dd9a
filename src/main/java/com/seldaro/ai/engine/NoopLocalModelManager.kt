/*
 * Reports local inference as unsupported: both model queries return empty lists, removal does
 * nothing, and a download emits a single error state and then completes.
 */
package com.seldaro.ai.engine

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/** [LocalModelManager] for platforms with no local-inference support. */
class NoopLocalModelManager : LocalModelManager {
    override val isSupported: Boolean = false
    override val supportedWeightFormats: Set<WeightFormat> = emptySet()
    override suspend fun availableModels(): List<ModelEntry> = emptyList()
    override suspend fun installedModels(): List<LocalModelInfo> = emptyList()
    /**
     * Collectors of this flow get that one Error and then completion, with no progress states
     * before it.
     */
    override fun download(modelId: String): Flow<ModelDownloadState> =
        flowOf(ModelDownloadState.Error("Local model inference is not supported on this platform."))

    override suspend fun remove(modelId: String) { /* no-op */ }
}
