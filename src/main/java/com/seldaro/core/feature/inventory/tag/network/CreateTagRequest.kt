/*
 * Serializable request body for creating a tag; each of its five fields defaults to an empty
 * string when not supplied.
 */
package com.seldaro.core.feature.inventory.tag.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateTagRequest(
    val name: String = "",
    val description: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val userId: String = ""
)
