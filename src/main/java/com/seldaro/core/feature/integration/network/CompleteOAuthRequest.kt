/*
 * Serializable payload pairing a channel platform and business id with an OAuth code; callers may
 * omit state, which has a default.
 */
package com.seldaro.core.feature.integration.network

import com.seldaro.core.feature.integration.model.ChannelPlatform
import kotlinx.serialization.Serializable

@Serializable
data class CompleteOAuthRequest(
    val platform: ChannelPlatform,
    val businessId: String,
    val code: String,
    val state: String = "",
)
