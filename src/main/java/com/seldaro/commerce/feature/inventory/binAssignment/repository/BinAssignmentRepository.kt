/*
 * Holds bin assignment state as three StateFlows: all assignments, the selected one, and those for
 * a product. Internal suspend emit methods push new values. clear() resets all three synchronously
 * to empty lists and null.
 */
package com.seldaro.commerce.feature.inventory.binAssignment.repository

import com.seldaro.core.feature.inventory.location.model.BinAssignment
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class BinAssignmentRepository {
    private val _all = MutableStateFlow<List<BinAssignment>>(ArrayList()); val allAssignments: StateFlow<List<BinAssignment>> get() = _all
    private val _selected = MutableStateFlow<BinAssignment?>(null); val selectedAssignment: StateFlow<BinAssignment?> get() = _selected
    private val _byProduct = MutableStateFlow<List<BinAssignment>>(ArrayList()); val productAssignments: StateFlow<List<BinAssignment>> get() = _byProduct
    internal suspend fun emitAllAssignments(value: List<BinAssignment>) { _all.emit(value) }
    internal suspend fun emitSelectedAssignment(value: BinAssignment?) { _selected.emit(value) }
    internal suspend fun emitProductAssignments(value: List<BinAssignment>) { _byProduct.emit(value) }
    /**
     * Direct assignment means the reset is visible as soon as this returns, without suspending.
     */
    fun clear() { _all.value = ArrayList(); _selected.value = null; _byProduct.value = ArrayList() }
}
