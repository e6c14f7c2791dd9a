/*
 * Keeps the current credit balance, ledger entries, loading flag and error message as state flows
 * that observers collect. Other modules see only the read-only StateFlow views, and changes go
 * through the internal emit methods. Each flow holds just its latest value, and emitting a value
 * equal to the current one does not notify collectors.
 */
package com.seldaro.compute.feature.credit.repository

import com.seldaro.compute.feature.credit.model.ComputeCreditBalance
import com.seldaro.compute.feature.credit.model.ComputeCreditLedgerEntry
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ComputeCreditRepository {
    private val _balanceState = MutableStateFlow<ComputeCreditBalance?>(null)
    private val _ledgerState = MutableStateFlow<List<ComputeCreditLedgerEntry>>(emptyList())
    private val _isLoadingState = MutableStateFlow(false)
    private val _errorState = MutableStateFlow<String?>(null)
    val balance: StateFlow<ComputeCreditBalance?> get() = _balanceState
    val ledger: StateFlow<List<ComputeCreditLedgerEntry>> get() = _ledgerState
    val isLoading: StateFlow<Boolean> get() = _isLoadingState
    val error: StateFlow<String?> get() = _errorState


    internal suspend fun emitBalance(value: ComputeCreditBalance?) {
        _balanceState.emit(value)
    }


    internal suspend fun emitLedger(value: List<ComputeCreditLedgerEntry>) {
        _ledgerState.emit(value)
    }


    internal suspend fun emitIsLoading(value: Boolean) {
        _isLoadingState.emit(value)
    }


    internal suspend fun emitError(value: String?) {
        _errorState.emit(value)
    }


    /**
     * Assigns values directly rather than emitting, so it can run outside a coroutine; afterwards
     * every flow matches its initial value.
     */
    fun clear() {
        _balanceState.value = null
        _ledgerState.value = emptyList()
        _isLoadingState.value = false
        _errorState.value = null
    }
}
