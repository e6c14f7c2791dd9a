/*
 * A click handler that only stages an approval of one request in the shared pending state.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.seldaro.ai.commerce.AgentActionRequest

internal class ApproveClickHandler(
    private val req: AgentActionRequest,
    private val pending: MutableState<ApprovalDecision?>,
) : () -> Unit {
    override fun invoke() {
        pending.value = ApprovalDecision(req, approve = true)
    }
}
