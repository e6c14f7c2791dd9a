/*
 * Runs agent provisioning, then sets working back to false and either hands the result to
 * onActivated or fills the error state.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.seldaro.ai.commerce.CommerceAgentService
import com.seldaro.ai.commerce.ProvisionResult

internal suspend fun activateAgent(
    commerceAgentService: CommerceAgentService,
    onActivated: (ProvisionResult) -> Unit,
    working: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    commerceAgentService.provisionAgent()
        .onSuccess { provision ->
            working.value = false
            onActivated(provision)
        }
        .onFailure { err ->
            working.value = false
            // A failure without a message still gets fixed fallback text, so this branch never
            // leaves error null.
            error.value = err.message ?: "Activation failed"
        }
}
