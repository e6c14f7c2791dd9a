/*
 * Serializable payload carrying a channel platform, business id and redirect URI, encoded through
 * kotlinx.serialization.
 */
package com.seldaro.core.feature.integration.network

import com.seldaro.core.feature.integration.model.ChannelPlatform
import kotlinx.serialization.Serializable

@Serializable
data class GetOAuthUrlRequest(
    val platform: ChannelPlatform,
    val businessId: String,
    val redirectUri: String
)
