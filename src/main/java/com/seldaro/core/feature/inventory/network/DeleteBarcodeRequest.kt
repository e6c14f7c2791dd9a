/*
 * Serializable request body carrying a single id string; kotlinx.serialization supplies the
 * default when the field is absent.
 */
package com.seldaro.core.feature.inventory.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteBarcodeRequest(
    val id: String = ""
)
