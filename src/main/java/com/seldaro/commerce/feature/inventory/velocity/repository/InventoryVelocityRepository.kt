/*
 * Keeps inventory velocity state in four StateFlows (the full list, the selected item, the item
 * under edit and a separate working list), each exposed read-only. Module code sets them through
 * the suspend emitters, setAllData pushes a list from a background coroutine, and clear resets all
 * four at once on the calling thread.
 */
package com.seldaro.commerce.feature.inventory.velocity.repository

import com.seldaro.core.feature.inventory.velocity.model.InventoryVelocity
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holder for [InventoryVelocity].
 * Holds local state & provides methods for state operations.
 * */
class InventoryVelocityRepository {
    /**
     * SupervisorJob keeps one failed launch from cancelling later ones, and any failure goes to
     * the logging handler.
     */
    private val scope = CoroutineScope(SupervisorJob() +
            Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler("InventoryVelocityRepository"))

    private val _allData = MutableStateFlow<List<InventoryVelocity>>(mutableListOf())
    val allData: StateFlow<List<InventoryVelocity>> get() = _allData

    private val _selectedState = MutableStateFlow<InventoryVelocity?>(null)
    val selected: StateFlow<InventoryVelocity?> get() = _selectedState

    private val _editState = MutableStateFlow<InventoryVelocity?>(null)
    val edit: StateFlow<InventoryVelocity?> get() = _editState

    private val _mutableData = MutableStateFlow<List<InventoryVelocity>>(mutableListOf())
    val mutableData: StateFlow<List<InventoryVelocity>> = _mutableData

    internal suspend fun emitAllData(value: List<InventoryVelocity>) {
        _allData.emit(value)
    }

    internal suspend fun emitSelectedState(value: InventoryVelocity?) {
        _selectedState.emit(value)
    }

    internal suspend fun emitEditState(value: InventoryVelocity?) {
        _editState.emit(value)
    }

    internal suspend fun emitMutableData(value: List<InventoryVelocity>) {
        _mutableData.emit(value)
    }

    /**
     * Null becomes an empty list. The emit runs later in the scope, so a call made just before
     * clear may still land after it.
     */
    fun setAllData(data: List<InventoryVelocity>? = null) {
        scope.launch { _allData.emit(data ?: listOf()) }
    }

    /**
     * Assigning value directly makes the reset immediate, unlike setAllData.
     */
    fun clear() {
        _allData.value = mutableListOf()
        _selectedState.value = null
        _editState.value = null
        _mutableData.value = mutableListOf()
    }
}
