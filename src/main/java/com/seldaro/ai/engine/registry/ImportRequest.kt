package com.seldaro.ai.engine.registry

import com.seldaro.ai.ai.ModelTask

/** One "Import Model…" request. */
data class ImportRequest(
    val path: String,
    val mode: ImportMode,
    val name: String? = null,
    val task: ModelTask? = null,
    val acceptLicense: Boolean = false,
    val baseModelId: String? = null,
    val convertTo: List<String>? = null,
)
