/*
 * Builds an order item from a cart item, copying its identifiers and quantity; a null price zeroes
 * every amount.
 */
package com.seldaro.core.feature.order.mapper

import com.seldaro.core.feature.cart.model.CartItem
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.order.model.OrderItem
import com.seldaro.core.feature.product.model.ProductPrice
import kotlin.time.Clock

fun CartItem.toOrderItem(
    productName: String = "",
    price: ProductPrice? = null
): OrderItem {

    return OrderItem(
        userId = userId,
        businessId = businessId,
        storeId = storeId,
        productId = productId,
        productName = productName,
        quantity = quantity,
        price = price?.price ?: Money.ZERO,
        discount = price?.discount ?: Money.ZERO,
        tax = Money.fromDouble((price?.tax ?: 0.0) * quantity),
        finalPrice = (price?.finalPrice ?: Money.ZERO) * quantity,
        saleTime = Clock.System.now().epochSeconds
    )
}
