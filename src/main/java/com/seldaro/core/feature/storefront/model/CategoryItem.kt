/*
 * Serializable category; absent fields decode as empty strings and a zero productCount.
 */
package com.seldaro.core.feature.storefront.model

import kotlinx.serialization.Serializable

@Serializable
data class CategoryItem(
    val id: String = "",
    val name: String = "",
    val image: String = "",
    val productCount: Int = 0
)
