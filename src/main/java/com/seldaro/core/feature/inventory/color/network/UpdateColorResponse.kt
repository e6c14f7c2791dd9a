/*
 * Serializable reply with a status, a message and an optional ProductColor payload that stays null
 * when absent.
 */
package com.seldaro.core.feature.inventory.color.network

import com.seldaro.core.feature.inventory.color.model.ProductColor
import kotlinx.serialization.Serializable

@Serializable
data class UpdateColorResponse(
    val status: String = "",
    val message: String = "",
    val payload: ProductColor? = null
)
