/*
 * Groups featured stores, products and categories into one serializable value, and any list
 * missing from the input decodes as empty.
 */
package com.seldaro.core.feature.storefront.model

import kotlinx.serialization.Serializable

@Serializable
data class FeaturedContent(
    val featuredStores: List<StoreListItem> = emptyList(),
    val featuredProducts: List<ProductListItem> = emptyList(),
    val categories: List<CategoryItem> = emptyList(),
)
