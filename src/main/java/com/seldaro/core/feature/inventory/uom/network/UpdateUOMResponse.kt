/*
 * Decoded update reply: status and message default to empty strings, and payload stays null when
 * the response omits it.
 */
package com.seldaro.core.feature.inventory.uom.network

import com.seldaro.core.feature.inventory.uom.model.UOM
import kotlinx.serialization.Serializable

@Serializable
data class UpdateUOMResponse(
    val status: String = "",
    val message: String = "",
    val payload: UOM? = null
)
