/*
 * Same serializable status-and-message shape as DeleteBrandResponse, with both fields defaulting
 * to empty strings.
 */
package com.seldaro.core.feature.inventory.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteColorResponse(
    val status: String = "",
    val message: String = ""
)
