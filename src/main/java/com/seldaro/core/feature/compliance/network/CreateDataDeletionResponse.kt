/*
 * Serializable response to a deletion-request creation: status and message strings, plus a
 * DataDeletionRequest payload that is null when the payload field is missing.
 */
package com.seldaro.core.feature.compliance.network

import com.seldaro.core.feature.compliance.model.DataDeletionRequest
import kotlinx.serialization.Serializable

@Serializable
data class CreateDataDeletionResponse(
    val status: String = "",
    val message: String = "",
    val payload: DataDeletionRequest? = null
)
