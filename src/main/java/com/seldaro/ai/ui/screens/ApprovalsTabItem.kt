/*
 * Renders the approvals row at one list index, passing it approve and reject callbacks that act on
 * that request and the shared pending set state.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.seldaro.ai.commerce.AgentActionRequest

private class ApprovalsTabItem(
    private val list: List<AgentActionRequest>,
    private val pending: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val request = list[i]
        // Keyed on the request, so each callback is rebuilt only when a different request sits at
        // this index, not on every recomposition.
        val approve = remember(request) { { approveRequest(request, pending) } }
        val reject = remember(request) { { rejectRequest(request, pending) } }
        ApprovalRow(request = request, onApprove = approve, onReject = reject)
    }
}
