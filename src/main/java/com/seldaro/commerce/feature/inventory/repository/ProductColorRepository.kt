/*
 * Holds product color state as two StateFlows, the color list and the selected banner color,
 * published read-only through IProductColorRepository.
 */
package com.seldaro.commerce.feature.inventory.repository

import com.seldaro.core.feature.inventory.color.model.ProductColor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ProductColorRepository : IProductColorRepository {
    /**
     * Backing flow for allProductColor, written by emitProductColorLiveData and emptied by clear.
     */
    private val _productColorLiveData = MutableStateFlow<List<ProductColor>>(mutableListOf())
    private val _selectedBannerProductColorState = MutableStateFlow<ProductColor?>(null)

    override val allProductColor: StateFlow<List<ProductColor>> = _productColorLiveData
    override val selectedBannerProductColor: StateFlow<ProductColor?> =
        _selectedBannerProductColorState

    internal suspend fun emitProductColorLiveData(value: List<ProductColor>) =
        _productColorLiveData.emit(value)

    internal suspend fun emitSelectedBannerProductColorState(value: ProductColor?) =
        _selectedBannerProductColorState.emit(value)

    /**
     * Assigns value directly, so it resets both flows without a coroutine.
     */
    fun clear() {
        _productColorLiveData.value = mutableListOf()
        _selectedBannerProductColorState.value = null
    }
}
