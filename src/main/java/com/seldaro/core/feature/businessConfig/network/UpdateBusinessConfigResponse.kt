/*
 * Reply to a business-config update; every field has a default, so keys absent from the response
 * still decode, with payload left null.
 */
package com.seldaro.core.feature.businessConfig.network

import com.seldaro.core.feature.businessConfig.model.BusinessConfig
import kotlinx.serialization.Serializable

@Serializable
data class UpdateBusinessConfigResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: BusinessConfig? = null,
)
