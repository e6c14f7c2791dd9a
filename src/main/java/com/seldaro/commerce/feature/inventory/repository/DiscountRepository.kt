/*
 * Holds discount state as two StateFlows, the full list and the selected banner discount. Outside
 * readers see them through IDiscountRepository, and only module code can emit new values.
 */
package com.seldaro.commerce.feature.inventory.repository

import com.seldaro.core.feature.inventory.discount.model.Discount
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class DiscountRepository : IDiscountRepository {
    private val _allDiscountsState = MutableStateFlow<List<Discount>>(mutableListOf())
    private val _selectedBannerDiscountState = MutableStateFlow<Discount?>(null)

    override val allDiscounts: StateFlow<List<Discount>> = _allDiscountsState
    override val selectedBannerDiscount: StateFlow<Discount?> = _selectedBannerDiscountState

    /**
     * MutableStateFlow.emit replaces the current value at once, and collectors see only the latest
     * value, so rapid successive emits may be conflated.
     */
    internal suspend fun emitAllDiscountsState(value: List<Discount>) =
        _allDiscountsState.emit(value)

    internal suspend fun emitSelectedBannerDiscountState(value: Discount?) =
        _selectedBannerDiscountState.emit(value)

    fun clear() {
        _allDiscountsState.value = mutableListOf()
        _selectedBannerDiscountState.value = null
    }
}
