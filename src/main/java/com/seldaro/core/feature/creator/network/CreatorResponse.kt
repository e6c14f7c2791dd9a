/*
 * Wraps a creator profile reply; defaults let missing keys decode to an empty status or null
 * fields.
 */
package com.seldaro.core.feature.creator.network

import com.seldaro.core.feature.creator.model.CreatorProfile
import kotlinx.serialization.Serializable

@Serializable
data class CreatorResponse(
    val status: String = "",
    val message: String? = null,
    val payload: CreatorProfile? = null,
)
