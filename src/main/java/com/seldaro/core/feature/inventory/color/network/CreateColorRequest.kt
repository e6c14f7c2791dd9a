/*
 * Serializable body for a request to create a color; each field defaults to an empty string when
 * not supplied.
 */
package com.seldaro.core.feature.inventory.color.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateColorRequest (
    val name: String = "",
    val code: String = "",
    val hex: String = "",
    val description: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val userId: String = ""
)
