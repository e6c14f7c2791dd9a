/*
 * Holds customer groups and a loading flag in StateFlows that callers observe read-only. Edits to
 * a single group go through atomic read-modify-write updates, while whole-list writes replace the
 * value directly. Instances are obtained from Koin through shared().
 */
package com.seldaro.commerce.feature.pricing.customergroup.repository

import com.seldaro.core.feature.pricing.model.CustomerGroup
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.koin.mp.KoinPlatform

class CustomerGroupRepository {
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
        _groupsState.update { list ->
            val current = list.toMutableList()
            // A known id is replaced in place, keeping its position; a new id is appended, so
            // updating the second of three groups leaves their order unchanged.
            val idx = current.indexOfFirst { it.id == group.id }
            if (idx >= 0) {
                current[idx] = group
            } else {
                current.add(group)
            }
            current
        }
    }

    fun remove(id: String) {
        // Drops every group with this id; an unknown id leaves the list as is.
        _groupsState.update { list -> list.filterNot { it.id == id } }
    }

    /** Replaces groups, setting the state at once. */
    fun setGroups(value: List<CustomerGroup>) {
        // Sets the state at once, so a read right after this returns sees the new list.
        _groupsState.value = value
    }

    fun clear() {
        _groupsState.value = emptyList()
        // Clearing also resets the loading flag.
        _isLoadingState.value = false
    }

    internal suspend fun emitGroups(value: List<CustomerGroup>) {
        // On a StateFlow this never suspends, and a value equal to the current one does not notify
        // collectors.
        _groupsState.emit(value)
    }

    internal suspend fun emitIsLoading(value: Boolean) {
        _isLoadingState.emit(value)
    }

    companion object {
        fun shared(): CustomerGroupRepository = KoinPlatform.getKoin().get()
    }
}
