/*
 * Holds the in-memory UOM list and the selected banner UOM as StateFlows, read-only to observers
 * and replaced through internal suspend emitters.
 */
package com.seldaro.commerce.feature.inventory.repository

import com.seldaro.core.feature.inventory.uom.model.UOM
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * UOMRepository — manages in-memory UOM list state.
 */
class UOMRepository {

    private val _uomLiveData = MutableStateFlow<List<UOM>>(mutableListOf())
    private val _selectedBannerUomState = MutableStateFlow<UOM?>(null)

    // MARK: - Public Accessors

    val allUom: StateFlow<List<UOM>> get() = _uomLiveData
    val selectedBannerUom: StateFlow<UOM?> get() = _selectedBannerUomState

    // MARK: - Internal Mutators

    internal suspend fun emitUomLiveData(value: List<UOM>) { _uomLiveData.emit(value) }
    internal suspend fun emitSelectedBannerUomState(value: UOM?) { _selectedBannerUomState.emit(value) }

    // MARK: - State Reset

    fun clear() {
        // Direct value assignment lets clear() run outside a coroutine; afterwards allUom holds an
        // empty list and selectedBannerUom holds null.
        _uomLiveData.value = mutableListOf()
        _selectedBannerUomState.value = null
    }
}
