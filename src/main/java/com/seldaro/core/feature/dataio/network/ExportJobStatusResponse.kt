/*
 * Decodes an export job status reply; fields missing from the input fall back to empty strings or
 * a null payload.
 */
package com.seldaro.core.feature.dataio.network

import com.seldaro.core.feature.dataio.model.ExportJob
import kotlinx.serialization.Serializable

@Serializable
data class ExportJobStatusResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: ExportJob? = null
)
