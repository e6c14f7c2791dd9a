/*
 * Serializable request body holding a size's name, id, value and description together with its
 * business, store and user ids.
 */
package com.seldaro.core.feature.inventory.size.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateSizeRequest(
    val name: String = "",
    val id: String = "",
    val value: String = "",
    val description: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val userId: String = ""
)
