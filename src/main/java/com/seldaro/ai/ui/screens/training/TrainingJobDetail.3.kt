package com.seldaro.ai.ui.screens.training

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.TrainingJobDetail
import com.seldaro.ai.training.TrainingJobSummary
import com.seldaro.ai.ui.components.DangerButton
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.screens.training.components.SampleRows
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.JobActions
import com.seldaro.ai.viewmodel.TrainingJobsViewModel
import kotlinx.serialization.json.JsonObject

/* -------------------------------------------------------------------------- */
/*  Actions                                                                   */
/* -------------------------------------------------------------------------- */

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun JobActionsRow(
    summary: TrainingJobSummary,
    detail: TrainingJobDetail?,
    pendingAction: String?,
    model: TrainingJobsViewModel,
    onRetrain: (TrainingJobDetail?, Any?) -> Unit,
    onDuplicate: (JsonObject?) -> Unit,
    onCancel: () -> Unit,
) {
    // Delete only raises this flag; model.delete() runs solely from the dialog's confirm button.
    var deleteConfirm by remember { mutableStateOf(false) }
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Any pending action disables every gated button, and only the button whose key equals
        // pendingAction shows the loading state.
        if (JobActions.canCancel(summary)) {
            DangerButton(
                "Cancel…", onCancel,
                modifier = Modifier.testTag("ai.training.job.cancel"),
                enabled = pendingAction == null, loading = pendingAction == "cancel",
                leadingIcon = Icons.Default.Stop,
            )
        }
        // The primary resume passes no overrides.
        if (JobActions.canResume(summary)) {
            PrimaryButton(
                JobActions.resumeLabel(summary),
                { model.resume() },
                modifier = Modifier.testTag("ai.training.job.resume"),
                enabled = pendingAction == null, loading = pendingAction == "resume",
                leadingIcon = Icons.Default.PlayArrow,
            )
            // The warm-start button appears only when smallerBatchResume returns overrides. Its
            // label shows per-device batch × accumulation steps, e.g. "batch 4 × 8". It has no
            // loading flag, so a pending resume shows only on the primary Resume button.
            JobActions.smallerBatchResume(summary, detail?.resolved)?.let { overrides ->
                SecondaryButton(
                    "Resume (warm start, batch ${overrides.perDeviceBatchSize} " +
                        "× ${overrides.gradientAccumulationSteps})",
                    { model.resume(overrides) },
                    modifier = Modifier.testTag("ai.training.job.resumeSmaller"),
                    enabled = pendingAction == null,
                )
            }
        }
        if (JobActions.canRetryExport(summary)) {
            SecondaryButton(
                "Retry export", model::retryExport,
                modifier = Modifier.testTag("ai.training.job.retryExport"),
                enabled = pendingAction == null, loading = pendingAction == "retry_export",
                leadingIcon = Icons.Default.Refresh,
            )
        }
        if (JobActions.canRetryRegistration(summary)) {
            SecondaryButton(
                "Retry registration", model::retryRegistration,
                modifier = Modifier.testTag("ai.training.job.retryRegistration"),
                enabled = pendingAction == null, loading = pendingAction == "retry_registration",
                leadingIcon = Icons.Default.Refresh,
            )
        }
        // Retrain and Duplicate need the job's spec, so they stay hidden until detail has loaded
        // with a spec. The null check here also lets detail.spec below be used without another
        // check. Neither button is disabled by pendingAction; Retrain is enabled only for
        // SUCCEEDED jobs.
        if (summary.kind == JobKind.TRAIN && detail?.spec != null) {
            GhostButton(
                "Retrain from this…",
                { onRetrain(detail, SampleRows.chatModelOf(summary)) },
                modifier = Modifier.testTag("ai.training.job.retrain"),
                enabled = summary.state == JobState.SUCCEEDED,
            )
            GhostButton(
                "Duplicate", { onDuplicate(detail.spec) },
                modifier = Modifier.testTag("ai.training.job.duplicate"),
            )
        }
        if (JobActions.canDelete(summary)) {
            GhostButton(
                "Delete run files", { deleteConfirm = true },
                modifier = Modifier.testTag("ai.training.job.delete"),
                enabled = pendingAction == null, loading = pendingAction == "delete",
                leadingIcon = Icons.Default.Delete,
            )
        }
    }

    // The warning that the run can no longer be resumed is added only while canResume holds for
    // the current summary. Confirm clears the flag before calling delete, so the dialog closes
    // right away.
    if (deleteConfirm) {
        AlertDialog(
            onDismissRequest = { deleteConfirm = false },
            title = { Text("Delete run files?") },
            text = {
                Text(
                    "Checkpoints, logs and unregistered artifacts of this run are " +
                        "deleted from disk. Registered models are kept." +
                        if (JobActions.canResume(summary)) " The run can no longer be resumed." else "",
                    color = AiTheme.colors.textSecondary,
                    style = AiTheme.type.body,
                )
            },
            confirmButton = {
                DangerButton(
                    "Delete",
                    { deleteConfirm = false; model.delete() },
                    modifier = Modifier.testTag("ai.training.job.delete.confirm"),
                )
            },
            dismissButton = { SecondaryButton("Keep", { deleteConfirm = false }) },
        )
    }
}
