/*
 * Serializable status and message pair; absent fields decode to empty strings.
 */
package com.seldaro.core.feature.inventory.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteSubCategoryResponse(
    val status: String = "",
    val message: String = ""
)
