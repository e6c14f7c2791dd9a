package com.seldaro.core.feature.dataio.network

import com.seldaro.core.feature.dataio.model.ImportJob
import kotlinx.serialization.Serializable

/**
 * Envelope returned when an import is created.
 * The ImportJob is inside "payload".
 */
@Serializable
data class CreateImportResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: ImportJob? = null
)
