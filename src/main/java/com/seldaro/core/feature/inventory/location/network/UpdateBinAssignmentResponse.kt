/*
 * Serializable response with status, message and an optional BinAssignment payload; defaults let
 * decoding tolerate absent fields.
 */
package com.seldaro.core.feature.inventory.location.network

import com.seldaro.core.feature.inventory.location.model.BinAssignment
import kotlinx.serialization.Serializable

@Serializable
data class UpdateBinAssignmentResponse(
    val status: String = "",
    val message: String = "",
    val payload: BinAssignment? = null,
)
