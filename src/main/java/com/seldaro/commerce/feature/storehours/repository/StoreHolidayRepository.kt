/*
 * Keeps store holidays and a loading flag as observable state, reachable through the
 * Koin-registered instance. Public mutators launch on a background scope and return before the
 * change lands, while the internal suspend emitters let callers wait. Every list write except
 * clear is serialized by one mutex.
 */
package com.seldaro.commerce.feature.storehours.repository

import com.seldaro.core.feature.storehours.model.StoreHoliday
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.koin.mp.KoinPlatform

class StoreHolidayRepository {
    companion object {
        fun shared(): StoreHolidayRepository =
            KoinPlatform.getKoin().get<StoreHolidayRepository>()
    }

    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("StoreHolidayRepository")
    )

    private val holidaysMutex = Mutex()

    private val _holidays = MutableStateFlow<List<StoreHoliday>>(emptyList())
    val holidays: StateFlow<List<StoreHoliday>> get() = _holidays

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> get() = _isLoading

    /**
     * An empty id returns null without scanning; if ids repeat, the first match wins.
     */
    fun findById(id: String): StoreHoliday? {
        if (id.isEmpty()) return null
        return _holidays.value.find { it.id == id }
    }

    fun addOrUpdate(holiday: StoreHoliday) {
        scope.launch {
            // The lock keeps concurrent copy-modify-assign steps from overwriting each other's
            // changes.
            holidaysMutex.withLock {
                val list = _holidays.value.toMutableList()
                val idx = list.indexOfFirst { it.id == holiday.id }
                // For [A, B], a holiday with B's id replaces index 1, while a new id is appended
                // as the third entry.
                if (idx >= 0) list[idx] = holiday else list.add(holiday)
                _holidays.value = list
            }
        }
    }

    fun remove(id: String) {
        scope.launch {
            holidaysMutex.withLock {
                val list = _holidays.value.toMutableList()
                // Drops every entry with the id; an unknown id leaves the list unchanged.
                list.removeAll { it.id == id }
                _holidays.value = list
            }
        }
    }

    fun setHolidays(value: List<StoreHoliday>) {
        scope.launch { holidaysMutex.withLock { _holidays.emit(value) } }
    }

    /**
     * Resets both flows at once on the caller's thread, without the mutex or the scope.
     */
    fun clear() {
        _holidays.value = emptyList()
        _isLoading.value = false
    }

    internal suspend fun emitHolidays(value: List<StoreHoliday>) = holidaysMutex.withLock { _holidays.emit(value) }
    internal suspend fun emitIsLoading(value: Boolean) = _isLoading.emit(value)
}
