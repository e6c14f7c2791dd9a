package com.seldaro.ai.ui.screens.training

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.seldaro.ai.training.TrainingJobDetail
import com.seldaro.ai.training.TrainingJobSummary
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.viewmodel.JobsUiState
import com.seldaro.ai.viewmodel.TrainingJobsViewModel
import com.seldaro.ai.viewmodel.WizardFormat
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private fun deltaStatus(delta: String?): AiStatus = when {
    delta == null -> AiStatus.Neutral
    // The check is for the Unicode minus sign, not an ASCII hyphen, so a delta written with "-"
    // falls through to Warning.
    delta.startsWith("\u2212") -> AiStatus.Success // a decrease is an improvement
    else -> AiStatus.Warning
}

/** `base · OBJ ADAPTER · host` — the header subtitle; parts that are unknown are left out. */
private fun subtitle(summary: TrainingJobSummary, detail: TrainingJobDetail?, host: String?): String {
    fun JsonObject?.str(key: String): String? = (this?.get(key) as? JsonPrimitive)?.content

    val spec = detail?.spec
    val base = spec?.get("base_model") as? JsonObject
    val method = spec?.get("method") as? JsonObject
    // The repo is preferred, then the id, then the last path segment, e.g. "/data/models/base"
    // gives "base".
    val baseStr = base.str("repo") ?: base.str("id") ?: base.str("path")?.substringAfterLast('/')
    val objective = method.str("objective")?.uppercase()
    val adapter = method.str("adapter")?.uppercase()
    // This is null rather than "" when both are missing, so listOfNotNull drops the part instead
    // of leaving an empty slot.
    val methodStr =
        listOfNotNull(objective, adapter).joinToString(" ").ifEmpty { null }
    // Until the detail loads, only the host can appear. With nothing known, the result is "".
    return listOfNotNull(baseStr, methodStr, host).joinToString(" \u00b7 ")
}

@Composable
private fun JobFactsLine(state: JobsUiState) {
    val facts = state.facts
    val parts = buildList {
        facts.sleepInhibit?.let { add("keeping the host awake via $it") }
        // A zero wait is left out. toLong truncates, so 12.9 s shows as 12 s.
        facts.gpuLeaseWaitedSeconds?.takeIf { it > 0.0 }
            ?.let { add("waited ${WizardFormat.duration(it.toLong())} for the GPU") }
        if (facts.gpuLeaseScope == "user") add("GPU lease is per-user only")
        if (facts.suspendedSeconds > 0.0)
            add("host slept ${WizardFormat.duration(facts.suspendedSeconds.toLong())}")
    }
    // The facts caption is skipped when empty, but warnings below still render.
    if (parts.isNotEmpty()) {
        Caption(parts.joinToString(" \u00b7 "), modifier = Modifier.testTag("ai.training.job.facts"))
    }
    // Only the three most recent warnings are shown.
    facts.warnings.takeLast(3).forEach { warning ->
        Caption(
            listOfNotNull(warning.message ?: warning.code, warning.hint).joinToString(" \u2014 "),
            status = AiStatus.Warning,
        )
    }
}

@Composable
private fun JobActionsRow(
    summary: TrainingJobSummary,
    detail: TrainingJobDetail?,
    state: JobsUiState,
    model: TrainingJobsViewModel,
    onShowCancel: () -> Unit,
    onRetrain: (detail: TrainingJobDetail, sourceId: String) -> Unit,
    onDuplicate: (spec: JsonObject?) -> Unit,
) {
    // Any non-null busy value disables every action below, so only one operation runs at a time.
    val busy = state.busy
    // Keyed on the job id, so a confirmation left open for one job is dropped when a different job
    // is shown.
    var confirmResume by remember(summary.id) { mutableStateOf(false) }
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
    ) {
        // Resume and Pause never appear together, and Resume wins when both apply.
        if (TrainingPrivilege.canResume(summary)) {
            // Resume goes through the confirmation dialog, while Pause acts at once.
            SecondaryButton("Resume", { confirmResume = true }, enabled = busy == null)
        } else if (TrainingPrivilege.canPause(summary.state)) {
            SecondaryButton("Pause", { model.pause() }, enabled = busy == null)
        }
        if (TrainingPrivilege.canStop(summary.state)) {
            SecondaryButton("Stop", onShowCancel, enabled = busy == null)
        }
        // Derive another run from this one once the detail has loaded.
        if (detail != null) {
            SecondaryButton(
                label = "Retrain",
                onClick = { onRetrain(detail, summary.id) },
                enabled = busy == null,
            )
            SecondaryButton(
                label = "Duplicate",
                onClick = { onDuplicate(detail.spec) },
                enabled = busy == null,
            )
        }
    }
    if (confirmResume) {
        AlertDialog(
            onDismissRequest = { confirmResume = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmResume = false
                    model.resume()
                }) { Text("Resume") }
            },
            dismissButton = {
                TextButton(onClick = { confirmResume = false }) { Text("Cancel") }
            },
            title = { Text("Resume this run?") },
            text = {
                // If the job wrote a final adapter, "Resume" wouldn't resume anything — it would QUEUE a NEW
                // run (a sibling job) that warm-starts from that adapter. Say so explicitly.
                val newRun = summary.adapterPresent && summary.checkpointCount < 1
                Text(
                    if (newRun) {
                        "This starts a new run that warm-starts from this run's final adapter — it is a separate " +
                            "job, not a continuation. Seeding advances and the warm-started run may process more " +
                            "data than expected."
                    } else {
                        "Continue this run from its last checkpoint. Seeding advances on the resumed run only " +
                            "(AD-TR-030) — reproduce the uninterrupted run with the source job id plus its " +
                            "checkpoint identity."
                    }
                )
            },
        )
    }
}
