/*
 * Serializable reply to a color-creation call; payload stays null when the reply carries no
 * ProductColor.
 */
package com.seldaro.core.feature.inventory.color.network

import com.seldaro.core.feature.inventory.color.model.ProductColor
import kotlinx.serialization.Serializable

@Serializable
data class CreateColorResponse(
    val status: String = "",
    val message: String = "",
    val payload: ProductColor? = null
)
