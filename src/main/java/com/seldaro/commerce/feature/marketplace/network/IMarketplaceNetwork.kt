/*
 * Declares cart and order calls in two styles: callbacks handing a nullable result to onResult,
 * and suspend functions returning Result. Fetching the cart, adding to it and checkout exist only
 * as callbacks; the other five calls have both forms.
 */
package com.seldaro.commerce.feature.marketplace.network

import com.seldaro.core.feature.marketplace.model.CartSummary
import com.seldaro.core.feature.marketplace.model.CheckoutRequest
import com.seldaro.core.feature.marketplace.model.MarketplaceOrder

/**
 * Cart and order operations of the marketplace.
 */
interface IMarketplaceNetwork {

    fun getCart(onResult: (CartSummary?) -> Unit)

    fun addToCart(request: AddToCartRequest, onResult: (CartSummary?) -> Unit)

    fun updateCartItem(request: UpdateCartItemRequest, onResult: (CartSummary?) -> Unit)

    /**
     * Removal identifies the item by productId alone, with no storeId, as UpdateCartItemRequest
     * also does.
     */
    fun removeFromCart(productId: String, onResult: (CartSummary?) -> Unit)

    /**
     * Reports only a Boolean, unlike the other cart calls, which hand back a CartSummary.
     */
    fun clearCart(onResult: (Boolean) -> Unit)

    fun checkout(request: CheckoutRequest, onResult: (MarketplaceOrder?) -> Unit)

    fun getOrders(onResult: (List<MarketplaceOrder>?) -> Unit)

    fun getOrderDetail(orderId: String, onResult: (MarketplaceOrder?) -> Unit)

    suspend fun updateCartItemAsync(request: UpdateCartItemRequest): Result<CartSummary>

    suspend fun removeFromCartAsync(productId: String): Result<CartSummary>

    suspend fun clearCartAsync(): Result<Boolean>

    suspend fun getOrdersAsync(): Result<List<MarketplaceOrder>>

    suspend fun getOrderDetailAsync(orderId: String): Result<MarketplaceOrder>
}
