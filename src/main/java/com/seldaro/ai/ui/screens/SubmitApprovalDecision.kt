/*
 * Sends a staged approve or reject decision to the service and clears pending only on success.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.seldaro.ai.commerce.CommerceAgentService

internal suspend fun submitApprovalDecision(
    decision: ApprovalDecision,
    commerceAgentService: CommerceAgentService,
    reason: String,
    onResult: (String?) -> Unit,
    pending: MutableState<ApprovalDecision?>,
) {
    val result = if (decision.approve) {
        commerceAgentService.approve(
            requestId = decision.request.requestId,
            reason = reason.takeIf { it.isNotBlank() },
        )
    } else {
        commerceAgentService.reject(
            requestId = decision.request.requestId,
            reason = reason,
        )
    }
    result.onSuccess {
        pending.value = null
        onResult(null)
    }.onFailure { err ->
        onResult(err.message ?: "Request failed")
    }
}
