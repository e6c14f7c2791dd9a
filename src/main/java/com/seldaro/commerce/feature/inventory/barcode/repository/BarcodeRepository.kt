/*
 * Keeps barcode state for the inventory feature in four StateFlows: the full list exposed as
 * allData, a selected barcode, an edited barcode, and a second list exposed as mutableData. Module
 * code pushes values through the suspend emit methods. setAllData replaces the full list
 * asynchronously, and clear resets every field in one synchronous pass.
 */
package com.seldaro.commerce.feature.inventory.barcode.repository

import com.seldaro.core.feature.inventory.barCode.model.BarCode
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class BarcodeRepository {
    //region scope
    private val scope = CoroutineScope(SupervisorJob() +
            Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler("BarcodeRepository"))
    //endregion

    //region state flow
    private val _allBanners = MutableStateFlow<List<BarCode>>(mutableListOf())
    /**
     * Exposes the list flow read-only; allData and mutableData are separate flows, so updating one
     * never changes the other.
     */
    val allData: StateFlow<List<BarCode>> get() = _allBanners
    private val _selectedBannerBarcodeState = MutableStateFlow<BarCode?>(null)
    val selectedBannerBarcode: StateFlow<BarCode?> get() = _selectedBannerBarcodeState
    /**
     * Held apart from the selection flow, so the two can point at different barcodes.
     */
    private val _editState = MutableStateFlow<BarCode?>(null)
    val edit: StateFlow<BarCode?> get() = _editState
    //endregion

    //region selectedBannerForNavigation
    private var selectedBannerForNavigation: BarCode? = null
    //endregion

    //region emit list of banners
    /** Update the full list of banners. */
    internal suspend fun emitAllBanners(value: List<BarCode>) {
        _allBanners.emit(value)
    }
    internal suspend fun emitSelectedBannerBarcodeState(value: BarCode?) {
        _selectedBannerBarcodeState.emit(value)
    }
    internal suspend fun emitEditState(value: BarCode?) {
        _editState.emit(value)
    }
    //endregion
    //region mutable state flow
    private val _mutableState = MutableStateFlow<List<BarCode>>(mutableListOf())
    val mutableData: StateFlow<List<BarCode>> = _mutableState

    internal suspend fun emitMutableState(value: List<BarCode>) {
        _mutableState.emit(value)
    }
    //endregion

    //region set list of banners
    /** Update the full list of banners. */
    fun setAllData(data: List<BarCode>? = null) {
        // Launched on Dispatchers.Default, so allData may lag behind this call; both setAllData()
        // and setAllData(null) leave an empty list.
        scope.launch { _allBanners.emit(data ?: emptyList()) }
    }
    //endregion

    //region clear
    fun clear() {
        // StateFlow skips values equal to the current one, so clearing a list that is already
        // empty notifies no collector.
        _allBanners.value = emptyList()
        _selectedBannerBarcodeState.value = null
        _editState.value = null
        selectedBannerForNavigation = null
        _mutableState.value = emptyList()
    }
    //endregion
}
