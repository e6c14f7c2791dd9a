/*
 * Shows the store agent's queue of pending money actions, plus cards for single requests and
 * recorded actions. ApprovalsTab collects the service's state flow, asks the service for a fresh
 * queue, and shows a loading, empty or list view from that state. Each row's Approve and Reject
 * handlers receive the request and the shared pending holder. While that holder is non-null a
 * confirm dialog is drawn, and its confirm launches submitApprovalDecision in the caller's scope.
 * ActivityCard and ErrorBlock keep no state and take everything from their arguments.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.seldaro.ai.commerce.AgentActionRecord
import com.seldaro.ai.commerce.AgentActionRequest
import com.seldaro.ai.commerce.CommerceAgentService
import com.seldaro.ai.commerce.formatMinor
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.DangerButton
import com.seldaro.ai.ui.components.EmptyState
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The store agent's approval queue: each pending money action can be approved or rejected. */
@Composable
fun ApprovalsTab(
    service: CommerceAgentService,
    // The screen passes its own scope, so a decision's refresh of the ledger outlives a switch of tab.
    scope: CoroutineScope = rememberCoroutineScope(),
) {
    // Every branch below reads this one collected value, so a new emission from the service
    // recomposes the whole tab at once.
    val uiState by service.state.collectAsState()
    // The decision staged by Approve / Reject, confirmed with a note or reason in the dialog.
    val pending = remember { mutableStateOf<ApprovalDecision?>(null) }
    // Keyed on the service, so the refresh runs on first composition and again only when a
    // different service instance is passed, not on every recomposition.
    LaunchedEffect(service) { service.refreshApprovals() }

    Column(Modifier.fillMaxSize()) {
        when {
            // The spinner appears only while the queue is empty; when requests are already shown,
            // a refresh in progress keeps the list on screen instead of blanking it.
            uiState.loadingApprovals && uiState.pendingApprovals.isEmpty() -> LoadingState(label = "Loading approvals…")
            uiState.pendingApprovals.isEmpty() -> EmptyState(
                title = "No pending approvals",
                description = "Money actions above your policy's auto-approve limit wait here for your decision.",
            )
            else -> {
                // The count follows the list size, so three queued requests read as Pending
                // approvals (3).
                SectionLabel("Pending approvals (${uiState.pendingApprovals.size})")
                Spacer(Modifier.height(AiSpacing.sm))
                LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                    // Rows are keyed by requestId, so a row keeps its identity while others leave
                    // the queue; two requests with the same requestId would make the lazy list
                    // throw on duplicate keys. Each row's handlers are remembered per request, so
                    // recomposition does not hand the row new callbacks.
                    items(uiState.pendingApprovals, key = { it.requestId }) { request ->
                        ApprovalRow(
                            request = request,
                            onApprove = remember(request) { ApproveClickHandler(request, pending) },
                            onReject = remember(request) { RejectClickHandler(request, pending) },
                        )
                    }
                }
            }
        }
    }
    // Drawn outside the Column, so the dialog sits over whichever view is showing. Dismissing
    // clears the staged decision, and confirming passes the typed reason, the result callback and
    // the pending holder to submitApprovalDecision.
    pending.value?.let { decision ->
        ApprovalConfirmDialog(
            decision = decision,
            onDismiss = { pending.value = null },
            onConfirm = { reason, onResult -> scope.launch { submitApprovalDecision(decision, service, reason, onResult, pending) } },
        )
    }
}

/** One pending approval: action and amount, target, reason, and reject / approve buttons. */
@Composable
fun ApprovalRow(
    request: AgentActionRequest,
    onApprove: () -> Unit,
    onReject: () -> Unit,
    enabled: Boolean = true,
) {
    PanelCard {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
                // The weight gives the action name whatever width the amount pill leaves, so a
                // long name is cut with an ellipsis on one line rather than pushing the pill out.
                Text(
                    request.action,
                    style = AiTheme.type.heading,
                    color = AiTheme.colors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // The amount is in minor units and goes through formatMinor; every queued request
                // gets the same warning pill.
                StatusPill(formatMinor(request.amountMinor), AiStatus.Warning)
            }
            request.targetId?.let { Text("Target: $it", style = AiTheme.type.codeSmall, color = AiTheme.colors.textTertiary) }
            // A reason that is empty or only whitespace shows the placeholder, still inside the
            // quotes.
            Text("“${request.reason.ifBlank { "No reason provided" }}”", style = AiTheme.type.body, color = AiTheme.colors.textSecondary)
            Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
                // A blank agentId drops the byline, but the spacer below still pushes the buttons
                // to the end of the row.
                if (request.agentId.isNotBlank()) {
                    Text("by ${request.agentId}", style = AiTheme.type.caption, color = AiTheme.colors.textTertiary)
                }
                Spacer(Modifier.weight(1f))
                // Both buttons share the enabled flag, which defaults to true; ApprovalsTab never
                // passes it.
                DangerButton(text = "Reject", onClick = onReject, enabled = enabled, size = AiButtonSize.Compact)
                PrimaryButton(text = "Approve", onClick = onApprove, enabled = enabled, size = AiButtonSize.Compact)
            }
        }
    }
}

/** One recorded agent action; [onRevert] null means no revert is offered. */
@Composable
fun ActivityCard(record: AgentActionRecord, onRevert: (() -> Unit)?) {
    PanelCard {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    record.action,
                    style = AiTheme.type.heading,
                    color = AiTheme.colors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Text(formatMinor(record.amountMinor), style = AiTheme.type.body, color = AiTheme.colors.textPrimary)
                // The decision is lowercased for the pill, and a blank decision shows a dash
                // instead of an empty pill.
                StatusPill(record.decision.lowercase().ifBlank { "—" }, AiStatus.Neutral)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
                // The result and the timestamp are each left out when blank; the timestamp keeps
                // its leading dot even when no result comes before it.
                if (record.result.isNotBlank()) Text(record.result, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
                if (record.createdAt.isNotBlank()) Text("· ${record.createdAt}", style = AiTheme.type.caption, color = AiTheme.colors.textTertiary)
                Spacer(Modifier.weight(1f))
                // A null onRevert means no button at all, not a disabled one.
                if (onRevert != null) GhostButton(text = "Revert", onClick = onRevert, size = AiButtonSize.Compact)
            }
        }
    }
}

/** Error text for a failed load whose cause is shown elsewhere. */
@Composable
fun ErrorBlock() {
    Text("Something went wrong.", style = AiTheme.type.body, color = AiTheme.colors.danger.fg)
}
