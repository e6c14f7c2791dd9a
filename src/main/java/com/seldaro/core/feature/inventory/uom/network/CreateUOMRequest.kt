/*
 * Serializable create-UOM request body; every field defaults to an empty string, so JSON missing
 * any key still decodes.
 */
package com.seldaro.core.feature.inventory.uom.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateUOMRequest(
    val name: String = "",
    val description: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val userId: String = ""
)
