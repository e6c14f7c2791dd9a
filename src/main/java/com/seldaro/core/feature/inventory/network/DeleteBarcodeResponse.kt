/*
 * Serializable reply of status and message strings; either field falls back to its default when
 * missing.
 */
package com.seldaro.core.feature.inventory.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteBarcodeResponse(
    val status: String = "",
    val message: String = ""
)
