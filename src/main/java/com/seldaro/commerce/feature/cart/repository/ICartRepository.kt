/*
 * Defines the cart state contract: each read-only StateFlow is paired with a suspending emit
 * method that replaces its value. This covers the search query, cart items, each price figure and
 * the applied offer. Callers collect the flows and write only through the emit calls; no reset
 * operation is declared here.
 */
package com.seldaro.commerce.feature.cart.repository

import com.seldaro.core.feature.cart.model.CartItem
import com.seldaro.core.feature.inventory.offer.model.Offer
import kotlinx.coroutines.flow.StateFlow

interface ICartRepository {

    val searchQuery: StateFlow<String>
    suspend fun emitSearchQuery(value: String)
    val cartItems: StateFlow<List<CartItem>>
    suspend fun emitCartItems(value: List<CartItem>)
    val mrp: StateFlow<Double>
    suspend fun emitMrp(value: Double)
    val discount: StateFlow<Double>
    suspend fun emitDiscount(value: Double)
    val price: StateFlow<Double>
    suspend fun emitPrice(value: Double)
    val subtotal: StateFlow<Double>
    suspend fun emitSubtotal(value: Double)
    val tax: StateFlow<Double>
    suspend fun emitTax(value: Double)
    val instantDiscount: StateFlow<Double>
    suspend fun emitInstantDiscount(value: Double)
    val totalAmount: StateFlow<Double>
    suspend fun emitTotalAmount(value: Double)
    val appliedOffer: StateFlow<Offer>
    suspend fun emitAppliedOffer(value: Offer)
}
