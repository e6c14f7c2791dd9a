package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.Gstr1Return
import kotlinx.serialization.Serializable

/**
 * GSTR-1 return response: status, message and event, with an optional
 * return payload and any validation errors.
 */
@Serializable
data class Gstr1Response(
    val status: String,
    val message: String,
    val event: String,
    val payload: Gstr1Return? = null,
    val validationErrors: List<String> = emptyList(),
)
