/*
 * Keeps return requests in two observable StateFlows: the full list and the current return.
 * Updates go through suspend emitters, lookups by id read the latest list, and a reset restores
 * the empty state. Callers obtain the instance through Koin.
 */
package com.seldaro.commerce.feature.returns.repository

import com.seldaro.core.feature.returns.model.ReturnRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.koin.mp.KoinPlatform

class ReturnRepository {

    private val _allReturnsState = MutableStateFlow<List<ReturnRequest>>(ArrayList())
    val allReturns: StateFlow<List<ReturnRequest>> get() = _allReturnsState

    private val _currentReturnState = MutableStateFlow(ReturnRequest())
    val currentReturn: StateFlow<ReturnRequest> get() = _currentReturnState

    /** Suspend because Flow.emit suspends */
    internal suspend fun emitAllReturns(value: List<ReturnRequest>) { _allReturnsState.emit(value) }
    /**
     * A StateFlow skips values equal to its current one, so emitting an equal ReturnRequest does
     * not notify collectors.
     */
    internal suspend fun emitCurrentReturn(value: ReturnRequest) { _currentReturnState.emit(value) }

    /** O(n) linear scan; returns null for an empty id. */
    fun findById(id: String): ReturnRequest? {
        if (id.isEmpty()) return null
        // This searches only the current snapshot; if ids repeat, the first match in list order
        // wins.
        return _allReturnsState.value.firstOrNull { it.id == id }
    }

    fun clear() {
        // Direct assignment needs no coroutine, unlike the emit helpers.
        _allReturnsState.value = ArrayList()
        _currentReturnState.value = ReturnRequest()
    }

    companion object {
        /**
         * This throws if Koin is not started or ReturnRepository is not registered.
         */
        fun shared(): ReturnRepository = KoinPlatform.getKoin().get<ReturnRepository>()
    }
}
