/*
 * Serializable status, message and optional Brand payload; defaults let missing keys decode,
 * leaving payload null.
 */
package com.seldaro.core.feature.inventory.brand.network

import com.seldaro.core.feature.inventory.brand.model.Brand
import kotlinx.serialization.Serializable

@Serializable
internal data class CreateBrandResponse(
    val status: String = "",
    val message: String = "",
    val payload: Brand? = null,
)
