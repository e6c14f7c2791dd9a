package com.seldaro.core.feature.dataio.network

import com.seldaro.core.feature.dataio.model.ExportJob
import kotlinx.serialization.Serializable

/**
 * Envelope response for create export
 */
@Serializable
data class CreateExportResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: ExportJob? = null
)
