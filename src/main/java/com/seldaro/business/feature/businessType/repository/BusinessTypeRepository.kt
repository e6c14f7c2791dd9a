/*
 * Keeps business type state in two StateFlows, a full list and a single nullable entry. Code in
 * the same module pushes values through the emit functions, and readers observe the read-only
 * views.
 */
package com.seldaro.business.feature.businessType.repository

import com.seldaro.core.feature.businessType.model.BusinessType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

public class BusinessTypeRepository : IBusinessTypeRepository {

    private val _allBusinessTypesState: MutableStateFlow<List<BusinessType>> = MutableStateFlow(mutableListOf())
    override val allBusinessTypes: StateFlow<List<BusinessType>>
        get() = _allBusinessTypesState

    internal suspend fun emitAllBusinessTypes(value: List<BusinessType>) {
        _allBusinessTypesState.emit(value)
    }

    private val _businessTypeState: MutableStateFlow<BusinessType?> = MutableStateFlow(null)
    override val businessType: StateFlow<BusinessType?>
        get() = _businessTypeState

    internal suspend fun emitBusinessType(value: BusinessType?) {
        _businessTypeState.emit(value)
    }

    /**
     * Assigns value directly instead of emitting, so it can be called outside a coroutine; it
     * resets the list to empty and the entry to null.
     */
    fun clear() {
        _allBusinessTypesState.value = mutableListOf()
        _businessTypeState.value = null
    }
}
