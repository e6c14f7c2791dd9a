/*
 * Holds size state as two StateFlows, the size list and the selected banner size. They are read
 * through ISizeRepository and written only by module code.
 */
package com.seldaro.commerce.feature.inventory.repository

import com.seldaro.core.feature.inventory.size.model.Size
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SizeRepository : ISizeRepository {
    /**
     * Backing flow for allSize; emitSizeLiveData replaces the whole list and clear empties it.
     */
    private val _sizeLiveData = MutableStateFlow<List<Size>>(mutableListOf())
    private val _selectedBannerSizeState = MutableStateFlow<Size?>(null)

    override val allSize: StateFlow<List<Size>> = _sizeLiveData
    override val selectedBannerSize: StateFlow<Size?> = _selectedBannerSizeState

    internal suspend fun emitSizeLiveData(value: List<Size>) = _sizeLiveData.emit(value)

    internal suspend fun emitSelectedBannerSizeState(value: Size?) =
        _selectedBannerSizeState.emit(value)

    fun clear() {
        _sizeLiveData.value = mutableListOf()
        _selectedBannerSizeState.value = null
    }
}
