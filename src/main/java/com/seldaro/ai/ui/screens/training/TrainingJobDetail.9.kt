package com.seldaro.ai.ui.screens.training

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.seldaro.ai.training.StopMode
import com.seldaro.ai.ui.components.DangerButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.theme.AiSpacing

@Composable
fun CancelDialog(onDismiss: () -> Unit, onConfirm: (StopMode) -> Unit) {
    // Starts on CHECKPOINT, the recommended choice. The state lives only while the dialog is
    // composed, so each reopening starts on CHECKPOINT again.
    var mode by remember { mutableStateOf(StopMode.CHECKPOINT) }
    // Choosing an option only changes local state. The confirm lambda reads mode when clicked, so
    // onConfirm gets the current choice; dismissing drops it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Stop training") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                // These lambdas can be remembered without keys because they write through the
                // state delegate, not a captured value.
                CancelChoice(
                    title = "Stop and keep a checkpoint",
                    subtitle = "saves progress first so the run can be resumed (recommended)",
                    selected = mode == StopMode.CHECKPOINT,
                    tag = "ai.training.cancel.checkpoint",
                    onClick = remember { { mode = StopMode.CHECKPOINT } },
                )
                CancelChoice(
                    title = "Stop now",
                    subtitle = "stops immediately; progress since the last checkpoint is lost",
                    selected = mode == StopMode.NOW,
                    tag = "ai.training.cancel.now",
                    onClick = remember { { mode = StopMode.NOW } },
                )
            }
        },
        confirmButton = {
            DangerButton(label = "Stop training", onClick = remember(onConfirm) { { onConfirm(mode) } })
        },
        dismissButton = { SecondaryButton(label = "Keep running", onClick = onDismiss) },
    )
}
