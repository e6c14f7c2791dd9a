/*
 * Models the serialized reply to a business config lookup, with an optional config payload.
 */
package com.seldaro.core.feature.businessConfig.network

import com.seldaro.core.feature.businessConfig.model.BusinessConfig
import kotlinx.serialization.Serializable

/**
 * Defaults let absent JSON keys decode as empty strings or a null payload.
 */
@Serializable
data class FindBusinessConfigResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: BusinessConfig? = null
)
