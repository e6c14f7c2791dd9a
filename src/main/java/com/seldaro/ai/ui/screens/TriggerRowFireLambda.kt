/*
 * Runs a test fire, reports any failure through the error callback, then clears both the firing
 * and the confirm flags. The flags are reset after the error callback whether the fire succeeded
 * or failed, so the row leaves its busy and confirming states either way.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class TriggerRowFireLambda(private val onFire: suspend () -> Result<Unit>, private val onError: (String) -> Unit, private val firingState: MutableState<Boolean>, private val fireConfirmState: MutableState<Boolean>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val r = onFire()
        // A failure whose message is null is reported as "Test fire failed".
        r.exceptionOrNull()?.let { onError(it.message ?: "Test fire failed") }
        firingState.value = false
        fireConfirmState.value = false
    }
}
