/*
 * Holds cart state as separate observable values: the search text, the item list, the price
 * figures (mrp, discount, price, subtotal, tax, instant discount, total) and the applied offer.
 * Each value sits in a private MutableStateFlow and is exposed read-only, so only code in the same
 * module can change it, through the matching internal emit method. No figures are computed here;
 * callers emit each one themselves. clear() puts every flow back to its starting value, and
 * notifyAppIdChange calls it only when the app id differs from the one last recorded.
 */
package com.seldaro.commerce.feature.cart.repository

import com.seldaro.core.feature.cart.model.CartItem
import com.seldaro.core.feature.inventory.offer.model.Offer
import com.seldaro.core.network.rest.SeldaroClientConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class CartRepository {

    /**
     * Read once at construction and updated only by notifyAppIdChange, which compares against it
     * before deciding to clear.
     */
    private var lastAppId = SeldaroClientConfig.appId

    private val _searchQueryState = MutableStateFlow("")
    val searchQuery: StateFlow<String> get() = _searchQueryState

    internal suspend fun emitSearchQuery(value: String) {
        _searchQueryState.emit(value)
    }

    private val _cartItemState = MutableStateFlow<List<CartItem>>(arrayListOf())
    val cartItems: StateFlow<List<CartItem>> get() = _cartItemState

    /**
     * A StateFlow drops a value equal to its current one, so emitting an equal list does not
     * notify collectors; emit on a StateFlow never suspends.
     */
    internal suspend fun emitCartItems(value: List<CartItem>) {
        _cartItemState.emit(value)
    }

    private val _mrpLiveData = MutableStateFlow(0.0)
    val mrp: StateFlow<Double> get() = _mrpLiveData

    internal suspend fun emitMrp(value: Double) {
        _mrpLiveData.emit(value)
    }

    private val _discountLiveData = MutableStateFlow(0.0)
    val discount: StateFlow<Double> get() = _discountLiveData

    internal suspend fun emitDiscount(value: Double) {
        _discountLiveData.emit(value)
    }

    private val _priceLiveData = MutableStateFlow(0.0)
    val price: StateFlow<Double> get() = _priceLiveData

    internal suspend fun emitPrice(value: Double) {
        _priceLiveData.emit(value)
    }

    private val _subtotalLiveData = MutableStateFlow(0.0)
    val subtotal: StateFlow<Double> get() = _subtotalLiveData

    internal suspend fun emitSubtotal(value: Double) {
        _subtotalLiveData.emit(value)
    }

    private val _taxLiveData = MutableStateFlow(0.0)
    val tax: StateFlow<Double> get() = _taxLiveData

    internal suspend fun emitTax(value: Double) {
        _taxLiveData.emit(value)
    }

    private val _instantDiscountLiveData = MutableStateFlow(0.0)
    val instantDiscount: StateFlow<Double> get() = _instantDiscountLiveData

    internal suspend fun emitInstantDiscount(value: Double) {
        _instantDiscountLiveData.emit(value)
    }

    private val _totalAmountLiveData = MutableStateFlow(0.0)
    val totalAmount: StateFlow<Double> get() = _totalAmountLiveData

    internal suspend fun emitTotalAmount(value: Double) {
        _totalAmountLiveData.emit(value)
    }

    private val _appliedOfferLiveData = MutableStateFlow(Offer())
    val appliedOffer: StateFlow<Offer> get() = _appliedOfferLiveData

    internal suspend fun emitAppliedOffer(value: Offer) {
        _appliedOfferLiveData.emit(value)
    }

    /**
     * Assigns .value directly, so it can be called from non-suspending code; collectors then see
     * each reset value, except on flows already holding it.
     */
    fun clear() {
        _searchQueryState.value = ""
        _cartItemState.value = arrayListOf()
        _mrpLiveData.value = 0.0
        _discountLiveData.value = 0.0
        _priceLiveData.value = 0.0
        _subtotalLiveData.value = 0.0
        _taxLiveData.value = 0.0
        _instantDiscountLiveData.value = 0.0
        _totalAmountLiveData.value = 0.0
        _appliedOfferLiveData.value = Offer(0)
    }

    fun notifyAppIdChange(newAppId: String) {
        // For example, stored "a" followed by "a" changes nothing, while "b" records "b" and wipes
        // all cart state.
        if (newAppId == lastAppId) return
        lastAppId = newAppId
        clear()
    }
}
