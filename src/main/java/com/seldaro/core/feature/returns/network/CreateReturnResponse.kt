/*
 * Serializable reply with status, message and an optional ReturnRequest payload.
 */
package com.seldaro.core.feature.returns.network

import com.seldaro.core.feature.returns.model.ReturnRequest
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing any key still decodes.
 */
@Serializable
internal data class CreateReturnResponse(
    val status: String = "",
    val message: String = "",
    val payload: ReturnRequest? = null,
)
