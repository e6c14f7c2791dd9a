package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.seldaro.ai.commerce.AgentActionRequest
import com.seldaro.ai.commerce.formatMinor
import com.seldaro.ai.ui.components.DangerButton
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

// Pieces of the approval confirmation dialog that draw its title, summary and
// note field, the action buttons and the cancel button, plus small state helpers
// they share.
// Members used here but declared in other parts of the file:
//   private fun actionTitle(action: String): String
//   private fun setReasonError(state: MutableState<String?>, s: String?)
@Composable
private fun ApprovalTitle(decision: ApprovalDecision) {
    Text(
        if (decision.approve) "Approve this action?" else "Reject this action?",
        style = AiTheme.type.title,
    )
}

@Composable
private fun ApprovalBody(
    decision: ApprovalDecision,
    request: AgentActionRequest,
    note: MutableState<String>,
    reasonError: MutableState<String?>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = if (decision.approve) {
                "The agent will execute ${actionTitle(request.action).lowercase()} for ${formatMinor(request.amountMinor)}. " +
                    "This is logged against your account."
            } else {
                "The agent's ${actionTitle(request.action).lowercase()} of ${formatMinor(request.amountMinor)} will be " +
                    "declined and recorded as rejected."
            },
            style = AiTheme.type.body,
            color = AiTheme.colors.textSecondary,
        )
        OutlinedTextField(
            value = note.value,
            onValueChange = { note.value = it },
            label = { Text(if (decision.approve) "Note (optional)" else "Reason") },
            modifier = Modifier.fillMaxWidth(),
        )
        reasonError.value?.let {
            Text(it, style = AiTheme.type.caption, color = AiTheme.colors.danger.fg)
        }
    }
}

private fun noteText(state: MutableState<String>): String = state.value

@Composable
private fun ApprovalActions(
    decision: ApprovalDecision,
    onConfirm: (String, (String?) -> Unit) -> Unit,
    submitting: MutableState<Boolean>,
    reasonError: MutableState<String?>,
    note: MutableState<String>,
) {
    // Keyed only on onConfirm; the lambda holds the state objects themselves, so the note and
    // flags are read when clicked, not when remembered.
    val confirm = remember(onConfirm) {
        {
            // Marked in flight before calling out, so both action buttons and Cancel disable at
            // once and a second tap cannot resubmit.
            submitting.value = true
            // Clearing first keeps an earlier error from showing while the new attempt runs.
            reasonError.value = null
            // The callback gets an error string or null; either way it re-enables the buttons and
            // stores that value, so null clears the message.
            onConfirm(noteText(note)) { error: String? ->
                submitting.value = false
                setReasonError(reasonError, error)
            }
        }
    }
    val inFlight = submitting.value
    if (decision.approve) {
        PrimaryButton(
            "Approve",
            onClick = confirm,
            loading = inFlight,
            enabled = !inFlight,
        )
    } else {
        DangerButton(
            "Reject",
            onClick = confirm,
            loading = inFlight,
            enabled = !inFlight && noteText(note).isNotBlank(),
        )
    }
}

private fun invokeIfIdle(onClick: () -> Unit, submitting: MutableState<Boolean>) {
    // Runs onClick only while no submission is in flight.
    if (!submitting.value) onClick()
}

@Composable
private fun CancelButton(
    onCancel: () -> Unit,
    submitting: MutableState<Boolean>,
) {
    // Cancel stays disabled until the callback ends the submission.
    GhostButton("Cancel", onClick = onCancel, enabled = !submitting.value)
}
