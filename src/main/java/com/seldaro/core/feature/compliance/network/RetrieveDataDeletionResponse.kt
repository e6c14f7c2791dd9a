/*
 * Serializable reply with a status, a message and a DataDeletionRequest list; the defaults let
 * absent keys decode as empty values.
 */
package com.seldaro.core.feature.compliance.network

import com.seldaro.core.feature.compliance.model.DataDeletionRequest
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveDataDeletionResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<DataDeletionRequest> = emptyList(),
)
