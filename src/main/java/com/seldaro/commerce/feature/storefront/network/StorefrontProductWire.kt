package com.seldaro.commerce.feature.storefront.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.storefront.model.ProductListItem
import kotlinx.serialization.Serializable

/**
 * Raw wire shape of a catalogue product, converted to the `:core` [ProductListItem] by [toModel].
 * Sale/list prices arrive as wire doubles and are converted to [Money] there.
 */
@Serializable
internal data class StorefrontProductWire(
    val id: String = "",
    val name: String = "",
    val description: String = "",
    val imageUrl: String = "",
    val price: Double = 0.0,
    val salePrice: Double = 0.0,
    val currencySymbol: String = "",
    val storeId: String = "",
    val storeName: String = "",
    val category: String = "",
    val inStock: Boolean = true,
    val rating: Double = 0.0,
) {
    /**
     * Only the two prices change type here; every other field passes through unchanged. A key
     * missing from the payload therefore reaches the model as its wire default: empty text, 0.0
     * for numbers, and in stock.
     */
    fun toModel() = ProductListItem(
        id = id,
        name = name,
        description = description,
        imageUrl = imageUrl,
        price = Money.fromDouble(price),
        salePrice = Money.fromDouble(salePrice),
        currencySymbol = currencySymbol,
        storeId = storeId,
        storeName = storeName,
        category = category,
        inStock = inStock,
        rating = rating,
    )
}
