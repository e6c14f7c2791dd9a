/*
 * Keeps brand state in four separate StateFlows: two brand lists, a banner-selected brand and a
 * brand under edit. Code in the same module writes through the internal emit functions, and other
 * code only reads the StateFlow views.
 */
package com.seldaro.commerce.feature.inventory.brand.repository

import com.seldaro.core.feature.inventory.brand.model.Brand
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class BrandRepository : IBrandRepository {
    private val _brandLiveData = MutableStateFlow<List<Brand>>(mutableListOf())
    private val _selectedBannerBrandState = MutableStateFlow<Brand?>(null)
    private val _editBrandState = MutableStateFlow<Brand?>(null)
    private val _brandsMutableState = MutableStateFlow<List<Brand>>(mutableListOf())

    override val brands: StateFlow<List<Brand>> = _brandsMutableState

    override val allBrand: StateFlow<List<Brand>>
        get() = _brandLiveData

    override val selectedBannerBrand: StateFlow<Brand?>
        get() = _selectedBannerBrandState

    override val editBrand: StateFlow<Brand?>
        get() = _editBrandState

    /**
     * StateFlow skips a value equal to the current one, so emitting an equal list does not wake
     * collectors.
     */
    internal suspend fun emitBrandLiveData(value: List<Brand>) {
        _brandLiveData.emit(value)
    }

    internal suspend fun emitSelectedBannerBrandState(value: Brand?) {
        _selectedBannerBrandState.emit(value)
    }

    internal suspend fun emitEditBrandState(value: Brand?) {
        _editBrandState.emit(value)
    }

    internal suspend fun emitBrandsMutableState(value: List<Brand>) {
        _brandsMutableState.emit(value)
    }

    /**
     * Sets value directly instead of emitting, so it can run outside a coroutine, and puts every
     * flow back to an empty list or null.
     */
    fun clear(){
        _brandLiveData.value = mutableListOf()
        _selectedBannerBrandState.value = null
        _editBrandState.value = null
        _brandsMutableState.value = mutableListOf()
    }
}
