/*
 * Carries a tag's new name and description with the tag, business, store and user ids; any missing
 * key decodes as an empty string.
 */
package com.seldaro.core.feature.inventory.tag.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateTagRequest(
    val name: String = "",
    val description: String = "",
    val id: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val userId: String = ""
)
