package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.seldaro.ai.commerce.AgentActionRecord
import com.seldaro.ai.commerce.formatMinor
import com.seldaro.ai.ui.components.DangerButton
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

@Composable
private fun RevertConfirmDialog(
    record: AgentActionRecord,
    onDismiss: () -> Unit,
    onConfirm: ((String) -> Unit) -> Unit,
) {
    // While true, both buttons are disabled and outside or back dismissal is ignored, so a second
    // revert can't start while one is pending.
    var submitting by remember { mutableStateOf(false) }
    // Cleared at the start of each attempt so an earlier message doesn't linger.
    var error by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = { if (!submitting) onDismiss() },
        title = { Text("Revert this action?") },
        confirmButton = {
            DangerButton(
                label = "Revert",
                onClick = {
                    submitting = true
                    error = null
                    // The caller reports back once the revert attempt has finished.
                    onConfirm { msg ->
                        submitting = false
                        // Whatever message the caller reports is shown under the explanation, and
                        // the buttons re-enable so the user can retry or cancel.
                        error = msg
                    }
                },
                enabled = !submitting,
                loading = submitting,
            )
        },
        dismissButton = {
            GhostButton(label = "Cancel", onClick = onDismiss, enabled = !submitting)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                Text(
                    text = "This undoes the agent's " +
                        actionTitle(record.action).lowercase() +
                        " of ${formatMinor(record.amountMinor)} where the " +
                        "platform supports it. If it can no longer be reversed, we'll tell you plainly instead of pretending it worked.",
                    color = AiTheme.colors.textSecondary,
                    style = AiTheme.type.body,
                )
                // Appears only once the caller has reported a message through the onConfirm
                // callback.
                error?.let {
                    Text(text = it, color = AiTheme.colors.danger.fg, style = AiTheme.type.caption)
                }
            }
        },
    )
}
