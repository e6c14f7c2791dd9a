/*
 * Serializable reply in which every field has a default, so absent status, message, event or
 * payload keys still decode, payload staying null.
 */
package com.seldaro.core.feature.businessConfig.network

import com.seldaro.core.feature.businessConfig.model.BusinessConfig
import kotlinx.serialization.Serializable

@Serializable
data class FetchBusinessConfigResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: BusinessConfig? = null,
)
