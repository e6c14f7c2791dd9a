/*
 * Decodes a create-config reply; absent JSON keys fall back to empty strings, and payload to null.
 */
package com.seldaro.core.feature.businessConfig.network

import com.seldaro.core.feature.businessConfig.model.BusinessConfig
import kotlinx.serialization.Serializable

@Serializable
data class CreateBusinessConfigResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: BusinessConfig? = null
)
