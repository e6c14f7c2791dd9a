/*
 * Holds stock-health state as four StateFlows that observers collect: the full list, the selected
 * item, the item being edited and a separate working list. Feature code inside the module pushes
 * values through the internal emit methods. Outside callers replace the full list with setAllData
 * or reset everything with clear.
 */
package com.seldaro.commerce.feature.inventory.health.repository

import com.seldaro.core.feature.inventory.health.model.StockHealth
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Repository for StockHealth feature.
 * Handles data operations and state management using StateFlow.
 */
class StockHealthRepository() {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and the logging handler
     * records uncaught exceptions instead of letting them escape.
     */
    private val scope = CoroutineScope(SupervisorJob().plus(Dispatchers.Default).plus(SeldaroScope.loggingExceptionHandler("StockHealthRepository")))

    /**
     * Both list flows start empty, so collectors receive an empty list, not null, before any data
     * arrives.
     */
    private val _allData = MutableStateFlow<List<StockHealth>>(mutableListOf())
    val allData: StateFlow<List<StockHealth>> get() = _allData
    private val _selectedState = MutableStateFlow<StockHealth?>(null)
    val selected: StateFlow<StockHealth?> get() = _selectedState
    private val _editState = MutableStateFlow<StockHealth?>(null)
    val edit: StateFlow<StockHealth?> get() = _editState
    private val _mutableData = MutableStateFlow<List<StockHealth>>(mutableListOf())
    val mutableData: StateFlow<List<StockHealth>> = _mutableData

    /**
     * emit on a MutableStateFlow does not suspend. A value equal to the current one is conflated
     * and does not notify collectors.
     */
    internal suspend fun emitAllData(value: List<StockHealth>) {
        _allData.emit(value)
    }

    internal suspend fun emitSelectedState(value: StockHealth?) {
        _selectedState.emit(value)
    }

    internal suspend fun emitEditState(value: StockHealth?) {
        _editState.emit(value)
    }

    internal suspend fun emitMutableData(value: List<StockHealth>) {
        _mutableData.emit(value)
    }

    /**
     * The emit runs later on the background scope, so allData may still hold the old value when
     * this returns. A null argument becomes an empty list.
     */
    fun setAllData(data: List<StockHealth>? = null) {
        scope.launch {
            _allData.emit(data ?: emptyList())
        }
    }

    /**
     * Unlike setAllData, this runs synchronously by setting values directly, so all four flows are
     * reset before it returns.
     */
    fun clear() {
        _allData.value = mutableListOf()
        _selectedState.value = null
        _editState.value = null
        _mutableData.value = mutableListOf()
    }
}
