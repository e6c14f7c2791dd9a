/*
 * Holds call state in two StateFlows, one for the list of all calls and one for the active call.
 * Each is exposed read-only and changed only through emitAllCalls, setActiveCall or reset.
 */
package com.seldaro.communication.call.repository

import com.seldaro.core.feature.chat.call.model.Call
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class CallRepository : ICallRepository {
    // region - ICallRepository -- allCalls

    private val _allCallsState = MutableStateFlow(arrayListOf<Call>())
    override val allCalls: StateFlow<ArrayList<Call>>
        get() = _allCallsState

    /**
     * StateFlow skips a value equal to the current one, so mutating the list and emitting it again
     * notifies no collector.
     */
    internal suspend fun emitAllCalls(value: ArrayList<Call>) {
        _allCallsState.emit(value)
    }

    // endregion

    // region - ICallRepository -- activeCall

    private val _activeCallState = MutableStateFlow<Call?>(null)
    override val activeCall: StateFlow<Call?>
        get() = _activeCallState

    override fun setActiveCall(call: Call?) {
        _activeCallState.value = call
    }

    override fun reset() {
        _allCallsState.value = arrayListOf()
        _activeCallState.value = null
    }

    // endregion
}
