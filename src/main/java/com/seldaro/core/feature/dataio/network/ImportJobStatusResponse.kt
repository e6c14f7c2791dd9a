/*
 * Serializable import-job status reply in which every field has a default, so a reply missing any
 * key still decodes and leaves payload null.
 */
package com.seldaro.core.feature.dataio.network

import com.seldaro.core.feature.dataio.model.ImportJob
import kotlinx.serialization.Serializable

@Serializable
data class ImportJobStatusResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: ImportJob? = null
)
