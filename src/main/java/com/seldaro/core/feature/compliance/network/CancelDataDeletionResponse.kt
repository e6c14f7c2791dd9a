/*
 * Serializable reply with status and message strings, plus a DataDeletionRequest payload that is
 * null when the input omits it.
 */
package com.seldaro.core.feature.compliance.network

import com.seldaro.core.feature.compliance.model.DataDeletionRequest
import kotlinx.serialization.Serializable

@Serializable
data class CancelDataDeletionResponse(
    val status: String = "",
    val message: String = "",
    val payload: DataDeletionRequest? = null
)
