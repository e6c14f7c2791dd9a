/*
 * Models a serializable reply with status, message and a list of variant groups; any missing field
 * decodes to an empty default.
 */
package com.seldaro.core.feature.variant.network

import com.seldaro.core.feature.variant.model.VariantGroup
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveVariantGroupResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<VariantGroup> = emptyList(),
)
