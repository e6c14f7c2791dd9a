/*
 * Request body for updating a UOM; every field defaults to an empty string, so decoding tolerates
 * missing keys.
 */
package com.seldaro.core.feature.inventory.uom.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateUOMRequest(
    val name: String = "",
    val id: String = "",
    val description: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val userId: String = ""
)
