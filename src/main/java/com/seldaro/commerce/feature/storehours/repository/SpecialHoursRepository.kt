/*
 * Keeps an in-memory, observable list of special-hours entries and a separate loading flag, both
 * as StateFlows. Mutations launch coroutines on an internal scope and take one mutex, so the
 * read-modify-write steps of addOrUpdate, remove, setSpecialHours and emitSpecialHours never
 * interleave. The clear method and the loading flag bypass the mutex. Reads through findById or
 * the flows see a snapshot that may not yet include a mutation launched just before.
 */
package com.seldaro.commerce.feature.storehours.repository

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.storehours.model.SpecialHours
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Shared in-memory repository for special-hours entries, keyed by [SpecialHours.id].
 *
 * - Uses a single shared [StateFlow] instance (no duplicate Flow creation)
 * - [addOrUpdate] and [remove] are serialized using a [Mutex]
 */
public class SpecialHoursRepository {
    /* ------------------------------------------------------------
     *  Scope
     * ------------------------------------------------------------ */

    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("SpecialHoursRepository"),
    )

    /* ------------------------------------------------------------
     *  Synchronization
     * ------------------------------------------------------------ */

    private val specialHoursMutex = Mutex()

    /* ------------------------------------------------------------
     *  Public observable state
     * ------------------------------------------------------------ */

    private val _specialHoursState = MutableStateFlow<List<SpecialHours>>(emptyList())
    public val specialHours: StateFlow<List<SpecialHours>> = _specialHoursState
    /**
     * Suspends until the mutex is free, so a whole-list replacement cannot land between the read
     * and the write of a pending addOrUpdate or remove.
     */
    internal suspend fun emitSpecialHours(value: List<SpecialHours>) = specialHoursMutex.withLock { _specialHoursState.emit(value) }

    private val _isLoadingState = MutableStateFlow(false)
    public val isLoading: StateFlow<Boolean> = _isLoadingState
    /**
     * Not guarded by the mutex; the flag is independent of the list.
     */
    internal suspend fun emitIsLoading(value: Boolean) = _isLoadingState.emit(value)

    /* ------------------------------------------------------------
     *  Queries (non-suspending snapshot reads)
     * ------------------------------------------------------------ */

    public fun findById(id: String): SpecialHours? {
        // An empty id returns null at once, even if an entry with an empty id is stored.
        if (id.isEmpty()) return null
        // Reads the current value without the mutex, so it can miss changes still queued in
        // launched coroutines.
        return _specialHoursState.value.firstOrNull { it.id == id }
    }

    /* ------------------------------------------------------------
     *  Mutations
     * ------------------------------------------------------------ */

    public fun addOrUpdate(entry: SpecialHours) {
        // Returns before the change is applied. Back-to-back calls each get their own coroutine on
        // Dispatchers.Default, so their order of application is not guaranteed, and SupervisorJob
        // keeps a failure in one from cancelling the scope.
        scope.launch {
            specialHoursMutex.withLock {
                val list = _specialHoursState.value.toMutableList()
                // Replaces the first entry with the same id in place, keeping its position,
                // otherwise appends; for [A, B] and a new B the result is [A, new B], for a new C
                // it is [A, B, C].
                val idx = list.indexOfFirst { it.id == entry.id }
                if (idx >= 0) list[idx] = entry
                else list.add(entry)
                // StateFlow skips the emission when the new list equals the old one, for example
                // when the entry equals the stored one.
                _specialHoursState.value = list
            }
        }
    }

    public fun remove(id: String) {
        scope.launch {
            specialHoursMutex.withLock {
                val list = _specialHoursState.value.toMutableList()
                // Removes every entry with that id; when none matches, an equal list is
                // reassigned, which StateFlow does not re-emit.
                list.removeAll { it.id == id }
                _specialHoursState.value = list
            }
        }
    }

    public fun setSpecialHours(value: List<SpecialHours>) {
        // This takes the mutex, but a queued addOrUpdate or remove may still apply after it and
        // edit the new list.
        scope.launch { specialHoursMutex.withLock { _specialHoursState.emit(value) } }
    }

    /* ------------------------------------------------------------
     *  Clear
     * ------------------------------------------------------------ */

    public fun clear() {
        // Runs at once on the caller's thread without the mutex, so a mutation launched earlier
        // but not yet run still applies to the emptied list.
        _specialHoursState.value = emptyList()
        _isLoadingState.value = false
    }

    public companion object {
        /**
         * Returns whatever instance the SeldaroKoin container resolves for this type, so the
         * container's binding decides whether callers share one repository.
         */
        public fun shared(): SpecialHoursRepository =
            SeldaroKoin.get<SpecialHoursRepository>()
    }
}
