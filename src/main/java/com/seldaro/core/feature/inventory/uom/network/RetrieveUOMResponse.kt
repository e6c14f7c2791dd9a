/*
 * Decodes a status, a message and a UOM list; any field missing from the input falls back to
 * empty.
 */
package com.seldaro.core.feature.inventory.uom.network

import com.seldaro.core.feature.inventory.uom.model.UOM
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveUOMResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<UOM> = emptyList()
)
