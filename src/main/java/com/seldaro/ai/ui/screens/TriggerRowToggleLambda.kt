/*
 * Applies the enabled value fixed at construction through the toggle callback and reports a
 * failure's message, or a fallback text when that message is null. It then clears the toggling
 * flag on both success and failure.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class TriggerRowToggleLambda(private val onToggle: suspend (Boolean) -> Result<Unit>, private val on: Boolean, private val onError: (String) -> Unit, private val togglingState: MutableState<Boolean>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val r = onToggle(on)
        r.exceptionOrNull()?.let { onError(it.message ?: "Could not update trigger") }
        togglingState.value = false
    }
}
