/*
 * Holds bundle state in two mutable flows exposed as read-only StateFlows; internal suspend
 * emitters replace values, and clear restores the initial ones.
 */
package com.seldaro.commerce.feature.bundle.repository

import com.seldaro.core.feature.bundle.model.ProductBundle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ProductBundleRepository : IProductBundleRepository {
    private val _allBundlesState = MutableStateFlow<List<ProductBundle>>(emptyList())
    override val allBundles: StateFlow<List<ProductBundle>> = _allBundlesState

    private val _selectedBundleState = MutableStateFlow(ProductBundle())
    override val selectedBundle: StateFlow<ProductBundle> = _selectedBundleState

    /**
     * StateFlow drops a value equal to the current one, so re-emitting an unchanged list notifies
     * no collector.
     */
    internal suspend fun emitAllBundlesState(value: List<ProductBundle>) {
        _allBundlesState.emit(value)
    }

    internal suspend fun emitSelectedBundleState(value: ProductBundle) {
        _selectedBundleState.emit(value)
    }

    /**
     * Assigns values directly instead of emitting, so it can be called outside a coroutine.
     */
    fun clear() {
        _allBundlesState.value = emptyList()
        _selectedBundleState.value = ProductBundle()
    }
}
