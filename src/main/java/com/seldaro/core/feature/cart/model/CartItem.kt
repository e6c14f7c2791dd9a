/*
 * Holds one cart entry as a serializable record of string identifiers plus a numeric unique id and
 * a quantity.
 */
package com.seldaro.core.feature.cart.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits fields still succeeds, giving empty
 * strings, uniqueId 0 and quantity 1.
 */
@Serializable
data class CartItem(
    val uniqueId: Long = 0L,
    val appId: String = "",
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val selectedBannerBusinessId: String = "",
    val customerId: String = "",
    val productId: String = "",
    val inventoryId: String = "",
    val priceId: String = "",
    val quantity: Int = 1
) : BaseDataClass()
