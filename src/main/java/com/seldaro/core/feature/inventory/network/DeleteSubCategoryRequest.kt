package com.seldaro.core.feature.inventory.network

import kotlinx.serialization.Serializable

/**
 * DELETE SUBCATEGORY REQUEST
 */
@Serializable
data class DeleteSubCategoryRequest(
    val id: String = ""
)
