package com.seldaro.ai.ai.catalog

import com.seldaro.ai.ai.ModelLicense

/**
 * One installable artifact a [ModelSource] resolved: its install id, every mirror URL, the
 * published size and SHA-256, its license and quantization, and a RAM floor estimate.
 */
data class ResolvedDownload(
    val modelId: String,
    val urls: List<String>,
    val sizeBytes: Long,
    val sha256: String?,
    val license: ModelLicense,
    /** The artifact's path inside its repository (or its file name), "" when the source has none. */
    val filePath: String = "",
    val quantization: String? = null,
    val estimatedMinRamGB: Double = 0.0,
)
