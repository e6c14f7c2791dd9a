/*
 * A click handler that only stages a rejection, writing to the same pending state as approval.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.seldaro.ai.commerce.AgentActionRequest

internal class RejectClickHandler(
    private val req: AgentActionRequest,
    private val pending: MutableState<ApprovalDecision?>,
) : () -> Unit {
    override fun invoke() {
        pending.value = ApprovalDecision(req, approve = false)
    }
}
