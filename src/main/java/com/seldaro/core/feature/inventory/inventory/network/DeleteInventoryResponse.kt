/*
 * Serializable reply of status, Error and message strings, each defaulting to empty.
 */
package com.seldaro.core.feature.inventory.inventory.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteInventoryResponse(
    val status: String ="",
    val Error: String = "",
    val message: String="",
)
