/*
 * Serializable reply to a delete, whose two text fields fall back to defaults when missing.
 */
package com.seldaro.core.feature.address.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteAddressResponse(
    val status: String = "",
    val message: String = ""
)
