/*
 * Holds the reply to creating a variant group; defaults let absent keys decode, leaving payload
 * null.
 */
package com.seldaro.core.feature.variant.network

import com.seldaro.core.feature.variant.model.VariantGroup
import kotlinx.serialization.Serializable

@Serializable
data class CreateVariantGroupResponse(
    val status: String = "",
    val message: String = "",
    val payload: VariantGroup? = null
)
