/*
 * Serializable reply holding status, message and an optional IntegrationConfig payload; the
 * defaults let a reply with absent fields still decode.
 */
package com.seldaro.core.feature.integration.network

import com.seldaro.core.feature.integration.model.IntegrationConfig
import kotlinx.serialization.Serializable

@Serializable
data class IntegrationConfigResponse(
    val status: String = "",
    val message: String = "",
    val payload: IntegrationConfig? = null
)
