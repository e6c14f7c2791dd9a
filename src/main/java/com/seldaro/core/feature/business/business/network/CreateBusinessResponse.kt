/*
 * Holds a serializable reply of status, message and an optional Business; the defaults let any
 * absent JSON key still decode.
 */
package com.seldaro.core.feature.business.business.network

import com.seldaro.core.feature.business.business.model.Business
import kotlinx.serialization.Serializable

@Serializable
data class CreateBusinessResponse(
    val status: String = "",
    val message: String = "",
    val payload: Business? = null
)
