/*
 * Serializable response carrying status, optional message and a Platform list; an absent payload
 * decodes to an empty list rather than null.
 */
package com.seldaro.core.feature.platform.network

import com.seldaro.core.feature.platform.model.Platform
import kotlinx.serialization.Serializable

@Serializable
data class PlatformListResponse(
    val status: String = "",
    val message: String? = null,
    val payload: List<Platform> = emptyList()
)
