/*
 * Serializable reply to a variant group update; absent fields decode to empty text and a null
 * payload.
 */
package com.seldaro.core.feature.variant.network

import com.seldaro.core.feature.variant.model.VariantGroup
import kotlinx.serialization.Serializable

@Serializable
data class UpdateVariantGroupResponse(
    val status: String = "",
    val message: String = "",
    val payload: VariantGroup? = null
)
