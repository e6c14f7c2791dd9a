/*
 * Maps the storefront featured-content response onto the FeaturedContent model, passing stores and
 * categories through unchanged and converting each product entry with its own toModel.
 */
package com.seldaro.commerce.feature.storefront.network

import com.seldaro.core.feature.storefront.model.CategoryItem
import com.seldaro.core.feature.storefront.model.FeaturedContent
import com.seldaro.core.feature.storefront.model.StoreListItem
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every list defaults to empty, so a response missing any of the three keys still decodes.
 */
@Serializable
internal data class StorefrontFeaturedWire(
    @SerialName("featuredStores") val featuredStores: List<StoreListItem> = emptyList(),
    @SerialName("featuredProducts") val featuredProducts: List<StorefrontProductWire> = emptyList(),
    val categories: List<CategoryItem> = emptyList(),
) {
    fun toModel(): FeaturedContent =
        FeaturedContent(
            featuredStores = featuredStores,
            featuredProducts = featuredProducts.map { it.toModel() },
            categories = categories,
        )
}
