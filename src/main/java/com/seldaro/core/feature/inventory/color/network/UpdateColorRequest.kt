/*
 * Serializable body for updating a color; every field defaults to an empty string, so missing keys
 * still decode.
 */
package com.seldaro.core.feature.inventory.color.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateColorRequest(
    val name: String = "",
    val id: String = "",
    val code : String = "",
    val hex : String = "",
    val description: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val userId: String = ""
)
