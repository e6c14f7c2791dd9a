/*
 * Holds stock audit screen state in four StateFlows: the audit list, the selected audit, a loading
 * flag and an error message. Module code pushes values through the suspend emit methods. Outside
 * callers replace the list through setAudits. clear resets every flow to its starting value in one
 * pass.
 */
package com.seldaro.commerce.feature.inventory.audit.repository

import com.seldaro.core.feature.inventory.audit.model.StockAudit
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class StockAuditRepository {
    //region scope
    private val scope = CoroutineScope(SupervisorJob() +
            Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler("StockAuditRepository"))
    //endregion
    
    //region state flow
    private val _auditsState = MutableStateFlow<List<StockAudit>>(emptyList())
    /**
     * Each getter returns the same backing flow typed as a read-only StateFlow, so collectors see
     * every change but cannot emit.
     */
    val audits: StateFlow<List<StockAudit>> get() = _auditsState
    
    private val _selectedAuditState = MutableStateFlow<StockAudit?>(null)
    val selectedAudit: StateFlow<StockAudit?> get() = _selectedAuditState
    
    private val _isLoadingState = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> get() = _isLoadingState
    
    private val _errorMessageState = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> get() = _errorMessageState
    //endregion
    
    //region emit methods
    internal suspend fun emitAudits(value: List<StockAudit>) {
        _auditsState.emit(value)
    }
    
    internal suspend fun emitSelectedAudit(value: StockAudit?) {
        _selectedAuditState.emit(value)
    }
    
    internal suspend fun emitIsLoading(value: Boolean) {
        _isLoadingState.emit(value)
    }
    
    internal suspend fun emitErrorMessage(value: String?) {
        _errorMessageState.emit(value)
    }
    //endregion
    
    //region set methods
    fun setAudits(data: List<StockAudit>? = null) {
        // The emit runs later on Dispatchers.Default, so audits may still hold the old list when
        // this returns; a null or omitted argument becomes an empty list.
        scope.launch {
            _auditsState.emit(data ?: emptyList())
        }
    }
    //endregion
    
    //region clear
    fun clear() {
        // Unlike setAudits, these writes happen at once on the calling thread.
        _auditsState.value = emptyList()
        _selectedAuditState.value = null
        _isLoadingState.value = false
        _errorMessageState.value = null
    }
    //endregion
}
