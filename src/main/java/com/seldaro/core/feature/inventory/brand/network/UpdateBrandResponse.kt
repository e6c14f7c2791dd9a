/*
 * Reply to a brand update; absent keys decode as an empty status and message and a null Brand
 * payload.
 */
package com.seldaro.core.feature.inventory.brand.network

import com.seldaro.core.feature.inventory.brand.model.Brand
import kotlinx.serialization.Serializable

@Serializable
data class UpdateBrandResponse(
    val status:String="",
    val message:String="",
    val payload: Brand? = null,
)
