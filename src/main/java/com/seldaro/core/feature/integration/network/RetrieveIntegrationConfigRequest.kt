/*
 * Serializable request carrying a required businessId and an optional ChannelPlatform, which stays
 * null when omitted.
 */
package com.seldaro.core.feature.integration.network

import com.seldaro.core.feature.integration.model.ChannelPlatform
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveIntegrationConfigRequest(
    val businessId: String,
    val platform: ChannelPlatform? = null
)
