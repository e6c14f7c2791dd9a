/*
 * Deserialized reply to creating a bin assignment, with status and message strings; payload
 * becomes null when the input lacks it.
 */
package com.seldaro.core.feature.inventory.location.network

import com.seldaro.core.feature.inventory.location.model.BinAssignment
import kotlinx.serialization.Serializable

@Serializable
data class CreateBinAssignmentResponse(
    val status: String = "",
    val message: String = "",
    val payload: BinAssignment? = null
)
