package com.seldaro.commerce.feature.pricing.customergroup.repository

import com.seldaro.core.feature.pricing.model.CustomerGroup
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.koin.mp.KoinPlatform

class CustomerGroupRepository {
    /**
     * SupervisorJob stops one failed launch from cancelling the scope.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("CustomerGroupRepository")
    )

    private val _groupsState = MutableStateFlow<List<CustomerGroup>>(emptyList())
    val groups: StateFlow<List<CustomerGroup>> = _groupsState

    private val _isLoadingState = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoadingState

    fun findById(id: String): CustomerGroup? {
        // An empty id returns null without scanning.
        if (id.isEmpty()) return null
        return _groupsState.value.firstOrNull { it.id == id }
    }

    fun addOrUpdate(group: CustomerGroup) {
        // Edits a copy; an existing id keeps its position, and a new one is appended.
        val current = _groupsState.value.toMutableList()
        val idx = current.indexOfFirst { it.id == group.id }
        if (idx >= 0) {
            current[idx] = group
        } else {
            current.add(group)
        }
        _groupsState.value = current
    }

    fun remove(id: String) {
        val current = _groupsState.value.toMutableList()
        current.removeAll { it.id == id }
        _groupsState.value = current
    }

    /** Replaces groups, emitting on the repository scope. */
    fun setGroups(value: List<CustomerGroup>) {
        // Emits later on the scope, so a read right after this returns may still see the old list.
        scope.launch { _groupsState.emit(value) }
    }

    fun clear() {
        _groupsState.value = emptyList()
        _isLoadingState.value = false
    }

    internal suspend fun emitGroups(value: List<CustomerGroup>) {
        _groupsState.emit(value)
    }

    internal suspend fun emitIsLoading(value: Boolean) {
        _isLoadingState.emit(value)
    }

    companion object {
        /**
         * Needs a Koin binding registered before the first call.
         */
        fun shared(): CustomerGroupRepository = KoinPlatform.getKoin().get()
    }
}
