/*
 * Serializable reply to creating a size; fields missing from decoded input fall back to empty
 * strings or a null payload.
 */
package com.seldaro.core.feature.inventory.size.network

import com.seldaro.core.feature.inventory.size.model.Size
import kotlinx.serialization.Serializable

@Serializable
data class CreateSizeResponse(
    val status: String = "",
    val message: String = "",
    val payload: Size? = null
)
