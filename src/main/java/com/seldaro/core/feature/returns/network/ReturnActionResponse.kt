/*
 * Reply to a return action, optionally carrying the affected return request.
 */
package com.seldaro.core.feature.returns.network

import com.seldaro.core.feature.returns.model.ReturnRequest
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys still decode.
 */
@Serializable
data class ReturnActionResponse(
    val status: String = "",
    val message: String = "",
    val payload: ReturnRequest? = null,
)
