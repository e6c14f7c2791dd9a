/*
 * Serializable delete reply; status and message fall back to empty when absent.
 */
package com.seldaro.core.feature.inventory.location.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteStorageLocationResponse(
    val status: String = "",
    val message: String = "",
)
