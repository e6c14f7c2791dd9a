/*
 * Serializable create-UOM reply; status and message default to empty strings, and payload stays
 * null when the JSON omits it.
 */
package com.seldaro.core.feature.inventory.uom.network

import com.seldaro.core.feature.inventory.uom.model.UOM
import kotlinx.serialization.Serializable

@Serializable
data class CreateUOMResponse(
    val status: String = "",
    val message: String = "",
    val payload: UOM? = null
)
