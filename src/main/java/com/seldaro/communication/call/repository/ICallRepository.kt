/*
 * Observable call list and active call, a setter for the active call, and a reset that clears
 * both.
 */
package com.seldaro.communication.call.repository

import com.seldaro.core.feature.chat.call.model.Call
import kotlinx.coroutines.flow.StateFlow

interface ICallRepository {
    val allCalls: StateFlow<ArrayList<Call>>
    val activeCall: StateFlow<Call?>
    fun setActiveCall(call: Call?)
    fun reset()
}
