package com.seldaro.commerce.feature.inventory.batch.repository

import com.seldaro.core.feature.inventory.batch.model.InventoryBatch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class InventoryBatchRepository {
    private val _batches = MutableStateFlow<List<InventoryBatch>>(emptyList()); val batches: StateFlow<List<InventoryBatch>> get() = _batches
    private val _selectedBatch = MutableStateFlow<InventoryBatch?>(null); val selectedBatch: StateFlow<InventoryBatch?> get() = _selectedBatch
    private val _isLoading = MutableStateFlow(false); val isLoading: StateFlow<Boolean> get() = _isLoading
    private val _errorMessage = MutableStateFlow<String?>(null); val errorMessage: StateFlow<String?> get() = _errorMessage

    internal suspend fun emitBatches(value: List<InventoryBatch>) { _batches.emit(value) }
    internal suspend fun emitSelectedBatch(value: InventoryBatch?) { _selectedBatch.emit(value) }
    internal suspend fun emitIsLoading(value: Boolean) { _isLoading.emit(value) }
    internal suspend fun emitErrorMessage(value: String?) { _errorMessage.emit(value) }

    /**
     * Null becomes an empty list. The value is set directly, so batches hold the new list when
     * this returns and stay ordered with a following clear().
     */
    fun setBatches(data: List<InventoryBatch>? = null) { _batches.value = data ?: emptyList() }
    /**
     * Assigns values directly and synchronously, like setBatches.
     */
    fun clear() { _batches.value = emptyList(); _selectedBatch.value = null; _isLoading.value = false; _errorMessage.value = null }
}
