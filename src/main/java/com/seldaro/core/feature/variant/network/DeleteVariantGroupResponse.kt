/*
 * Serializable reply with a status and a message; either field decodes to its default when absent.
 */
package com.seldaro.core.feature.variant.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteVariantGroupResponse(
    val status: String = "",
    val message: String = ""
)
