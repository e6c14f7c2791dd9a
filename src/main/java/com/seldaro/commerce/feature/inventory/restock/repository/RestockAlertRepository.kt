/*
 * Keeps in-memory restock alert state in four StateFlows: the full list, the selected alert, the
 * alert being edited, and triggered alerts. Observers read the read-only views, internal suspend
 * emitters replace values, and clear() resets them all.
 */
package com.seldaro.commerce.feature.inventory.restock.repository

import com.seldaro.core.feature.inventory.restock.model.RestockAlert
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class RestockAlertRepository {

    private val _allRestockAlerts = MutableStateFlow<List<RestockAlert>>(mutableListOf())
    val allRestockAlerts: StateFlow<List<RestockAlert>> get() = _allRestockAlerts

    private val _selectedRestockAlert = MutableStateFlow<RestockAlert?>(null)
    val selectedRestockAlert: StateFlow<RestockAlert?> get() = _selectedRestockAlert

    private val _editRestockAlert = MutableStateFlow<RestockAlert?>(null)
    val editRestockAlert: StateFlow<RestockAlert?> get() = _editRestockAlert

    private val _triggeredAlerts = MutableStateFlow<List<RestockAlert>>(mutableListOf())
    /**
     * Assigned once rather than through a getter; either way callers read the same backing flow.
     */
    val triggeredAlerts: StateFlow<List<RestockAlert>> = _triggeredAlerts

    internal suspend fun emitAllRestockAlerts(value: List<RestockAlert>) { _allRestockAlerts.emit(value) }
    internal suspend fun emitSelectedRestockAlert(value: RestockAlert?) { _selectedRestockAlert.emit(value) }
    internal suspend fun emitEditRestockAlert(value: RestockAlert?) { _editRestockAlert.emit(value) }
    internal suspend fun emitTriggeredAlerts(value: List<RestockAlert>) { _triggeredAlerts.emit(value) }

    /**
     * Resets lists to empty and single alerts to null by plain assignment, so it needs no
     * coroutine.
     */
    fun clear() {
        _allRestockAlerts.value = mutableListOf()
        _selectedRestockAlert.value = null
        _editRestockAlert.value = null
        _triggeredAlerts.value = mutableListOf()
    }
}
