/*
 * Compose pieces for activating a commerce agent and deciding on pending agent actions. StepRail
 * shows activation progress by comparing step ordinals. ActivateStep keeps working and error state
 * and hands both state holders to activateAgent, which runs in a scope supplied by the caller.
 * ApprovalRowContent renders one request and forwards reject and approve taps.
 * ApprovalConfirmDialog keeps reason, submitting and error state and shares those holders with its
 * title, body, action and cancel composables.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.ui.Alignment
import com.seldaro.ai.commerce.ActivationStep
import com.seldaro.ai.commerce.CommerceAgentService
import com.seldaro.ai.commerce.ProvisionResult
import com.seldaro.ai.ui.components.AiButton
import com.seldaro.ai.ui.components.AiButtonStyle
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.AlertDialog
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.seldaro.ai.commerce.AgentActionRequest
import com.seldaro.ai.commerce.formatMinor
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.DangerButton
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.theme.AiTheme

// Numbered pills for the activation steps: done steps show success, the current one info.
@Composable
internal fun StepRail(current: ActivationStep) {
    // List order sets the numbering and left-to-right order of the pills.
    val steps = listOf(
        ActivationStep.Activate to "Activate",
        ActivationStep.Preview to "Preview",
        ActivationStep.TurnOn to "Turn on",
    )

    Row(
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        steps.forEachIndexed { index, (s, label) ->
            val status = when {
                // Checked first, so the current step shows Info before any ordinal comparison.
                current == s -> AiStatus.Info
                // Steps with a lower ordinal than the current one count as done, so this relies on
                // ActivationStep's declaration order matching the rail; with current Preview and
                // Activate declared before it, Activate shows Success and Turn on shows Neutral.
                current.ordinal > s.ordinal -> AiStatus.Success
                else -> AiStatus.Neutral
            }
            // index starts at 0, giving labels "1. Activate", "2. Preview" and "3. Turn on".
            StatusPill("${index + 1}. $label", status = status)
        }
    }
}

@Composable
internal fun ActivateStep(
    service: CommerceAgentService,
    // The caller's scope: provisioning makes the store provisioned, which routes past this step (leaving composition)
    // before onActivated runs, so a scope of this step's own would cancel the call and lose its one-time key.
    scope: CoroutineScope,
    onActivated: (ProvisionResult) -> Unit,
) {
    // The MutableState holders are kept, not only the delegated vars, so they can be passed to
    // activateAgent and the coroutine works on the same state this card reads.
    val workingState = remember { mutableStateOf(false) }
    var working by workingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState

    PanelCard(contentPadding = PaddingValues(AiSpacing.lg)) {
        Text("No-code commerce agent · four steps m automated", style = MaterialTheme.typography.titleSmall)
        Text(
            text = if (working) "Provisioning your agent…" else "Tap activate to provision a store, build your agent, and start the queues.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Shown only while error is non-null; each new tap clears it first.
        if (error != null) Text("Activation failed: $error", color = MaterialTheme.colorScheme.error)
        // working is set before launching so the button disables at once and a second tap cannot
        // start another provisioning run.
        AiButton(
            onClick = {
                working = true
                error = null
                scope.launch { activateAgent(service, onActivated, workingState, errorState) }
            },
            label = if (working) "Working…" else "Activate agent",
            enabled = !working,
            style = AiButtonStyle.Primary,
        )
    }
}

// Card content of a pending approval: title and amount, target, quoted reason,
// and the agent/time line with reject and approve buttons.
@Composable
private fun ApprovalRowContent(
    request: AgentActionRequest,
    onReject: () -> Unit,
    onApprove: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) with one line and an ellipsis lets a long title shrink and truncate while
            // the amount pill keeps its full width.
            Text(
                text = actionTitle(request.action),
                style = AiTheme.type.heading,
                color = AiTheme.colors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            StatusPill(formatMinor(request.amountMinor), AiStatus.Warning)
        }

        // The target line is left out entirely when targetId is null.
        request.targetId?.let {
            Text("Target: $it", style = AiTheme.type.codeSmall, color = AiTheme.colors.textTertiary)
        }

        // An empty or whitespace-only reason falls back to the placeholder, so the quoted line is
        // never blank.
        val reason = request.reason.ifBlank { "No reason provided" }
        Text("“$reason”", style = AiTheme.type.body, color = AiTheme.colors.textSecondary)

        Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The agent and time captions are each left out when blank, so the row can hold just
            // the buttons.
            if (request.agentId.isNotBlank()) {
                Text(
                    "by ${request.agentId}",
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textTertiary,
                )
            }
            if (request.createdAt.isNotBlank()) {
                Text(
                    "· ${request.createdAt}",
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textTertiary,
                )
            }
            // The weighted spacer takes the free width and pushes both buttons to the end of the
            // row.
            Spacer(Modifier.weight(1f))
            DangerButton(
                text = "Reject",
                onClick = onReject,
                size = AiButtonSize.Compact,
            )
            PrimaryButton(
                text = "Approve",
                onClick = onApprove,
                size = AiButtonSize.Compact,
            )
        }
    }
}

/**
 * Confirmation dialog for an approval decision.
 */
@Composable
internal fun ApprovalConfirmDialog(
    decision: ApprovalDecision,
    onDismiss: () -> Unit,
    onConfirm: (reason: String, onError: (String?) -> Unit) -> Unit,
) {
    // These holders last as long as the dialog and are passed to the child composables, so all of
    // them read and write the same reason, submitting flag and error.
    val reasonText = remember { mutableStateOf("") }
    val isSubmitting = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val request = decision.request
    // onConfirm receives the typed reason together with an error callback, so the caller reports
    // failures back into errorMessage.
    AlertDialog(
        onDismissRequest = {
            if (!isSubmitting.value) {
                // Outside taps and back presses are ignored while isSubmitting is true, so the
                // dialog cannot close during a submission.
                onDismiss()
            }
        },
        title = {
            ApprovalTitle(decision)
        },
        text = {
            ApprovalBody(decision, request, reasonText, errorMessage)
        },
        confirmButton = {
            ApprovalActions(decision, onConfirm, isSubmitting, errorMessage, reasonText)
        },
        dismissButton = {
            CancelButton(onDismiss, isSubmitting)
        },
    )
}
