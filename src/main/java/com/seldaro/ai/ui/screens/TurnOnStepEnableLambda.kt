/*
 * Turns the given trigger on through the service and clears the working flag in both outcomes. On
 * failure it also stores the exception's message in the error state, falling back to a fixed text
 * when the message is null. On success the error state is left as it was, so any earlier message
 * stays.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.seldaro.ai.commerce.AgentTrigger
import com.seldaro.ai.commerce.CommerceAgentService
import kotlinx.coroutines.CoroutineScope

internal class TurnOnStepEnableLambda(private val service: CommerceAgentService, private val target: AgentTrigger, private val workingState: MutableState<Boolean>, private val errorState: MutableState<String>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val res = service.setTriggerEnabled(target.id, true)
        val e = res.exceptionOrNull()
        if (e == null) {
            res.getOrThrow()
            workingState.value = false
        } else {
            workingState.value = false
            errorState.value = e.message ?: "Could not turn the agent on"
        }
    }
}
