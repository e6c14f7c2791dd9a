/*
 * Holds a decoded returns lookup reply; payload stays null when the field is absent from the
 * input.
 */
package com.seldaro.core.feature.returns.network

import com.seldaro.core.feature.returns.model.ReturnRequest
import kotlinx.serialization.Serializable

@Serializable
internal data class RetrieveReturnResponse(
    val payload: List<ReturnRequest>? = null
)
