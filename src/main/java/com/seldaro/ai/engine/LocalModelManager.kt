package com.seldaro.ai.engine

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * Contract for on-device model lifecycle management.
 */
interface LocalModelManager {
    val isSupported: Boolean

    /**
     * Catalog entries that can be downloaded, as opposed to installedModels, which reports what is
     * already on the device.
     */
    suspend fun availableModels(): List<ModelEntry>
    suspend fun installedModels(): List<LocalModelInfo>
    /**
     * The default covers GGUF and ONNX only; managers handling other weight formats override it.
     */
    val supportedWeightFormats: Set<WeightFormat>
        get() = setOf(WeightFormat.GGUF, WeightFormat.ONNX)

    /**
     * Install a model from an explicit source. The default implementation reports
     * that installing is unsupported; concrete implementations override this.
     */
    fun install(request: ModelInstallRequest): Flow<ModelDownloadState> =
        flowOf(
            ModelDownloadState.Error(
                "Model install is not supported on this platform.",
                DownloadFailure.Unsupported,
            ),
        )

    /**
     * Download and install a model by ID.
     */
    fun download(modelId: String): Flow<ModelDownloadState>

    suspend fun remove(modelId: String)
}
