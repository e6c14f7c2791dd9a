/*
 * Reverts one activity record by id and maps the outcome onto revertTarget, revertNotice and the
 * result callback.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.seldaro.ai.commerce.AgentActionRecord
import com.seldaro.ai.commerce.CommerceAgentException
import com.seldaro.ai.commerce.CommerceAgentService

internal suspend fun revertActivity(
    commerceAgentService: CommerceAgentService,
    rec: AgentActionRecord,
    onResult: (String?) -> Unit,
    revertTarget: MutableState<AgentActionRecord?>,
    revertNotice: MutableState<String?>,
) {
    commerceAgentService.revert(rec.id)
        .onSuccess {
            revertTarget.value = null
            onResult(null)
        }
        .onFailure { err ->
            if (err is CommerceAgentException.NotReversible) {
                revertTarget.value = null
                revertNotice.value = err.message
                onResult(null)
            } else {
                // Any other failure leaves revertTarget set and passes error text to the callback.
                onResult(err.message ?: "Revert failed")
            }
        }
}
