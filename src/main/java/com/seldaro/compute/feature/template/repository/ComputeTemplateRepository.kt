/*
 * Keeps observable template state in MutableStateFlows. Each flow is exposed as a read-only
 * StateFlow and written only through an internal suspend emit method, so only code in the same
 * module can change it. Collectors read the public flows, and clear() restores every flow to its
 * initial value.
 */
package com.seldaro.compute.feature.template.repository

import com.seldaro.compute.feature.template.model.ComputeTemplate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ComputeTemplateRepository {
    private val _allTemplatesState = MutableStateFlow<List<ComputeTemplate>>(emptyList())
    val allTemplates: StateFlow<List<ComputeTemplate>> = _allTemplatesState

    internal suspend fun emitAllTemplates(value: List<ComputeTemplate>) {
        // StateFlow.emit sets the value without suspending, and collectors are not notified when
        // the new list equals the current one.
        _allTemplatesState.emit(value)
    }

    private val _currentTemplateState = MutableStateFlow<ComputeTemplate?>(null)
    val currentTemplate: StateFlow<ComputeTemplate?> = _currentTemplateState

    internal suspend fun emitCurrentTemplate(value: ComputeTemplate?) {
        _currentTemplateState.emit(value)
    }

    private val _marketplaceTemplatesState = MutableStateFlow<List<ComputeTemplate>>(emptyList())
    val marketplaceTemplates: StateFlow<List<ComputeTemplate>> = _marketplaceTemplatesState

    internal suspend fun emitMarketplaceTemplates(value: List<ComputeTemplate>) {
        _marketplaceTemplatesState.emit(value)
    }

    private val _isLoadingState = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoadingState

    internal suspend fun emitIsLoading(value: Boolean) {
        _isLoadingState.emit(value)
    }

    private val _errorState = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _errorState

    internal suspend fun emitError(value: String?) {
        _errorState.emit(value)
    }

    /**
     * Assigns value directly rather than emitting, so clear() is not suspend and can be called
     * outside a coroutine.
     */
    fun clear() {
        _allTemplatesState.value = emptyList()
        _currentTemplateState.value = null
        _marketplaceTemplatesState.value = emptyList()
        _isLoadingState.value = false
        _errorState.value = null
    }
}
