package com.seldaro.ai.ui.screens.training

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.TrainingJobDetail
import com.seldaro.ai.training.TrainingJobSummary
import com.seldaro.ai.training.spec.Jcs
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.CodeBlock
import com.seldaro.ai.ui.components.KeyValueRow
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.screens.training.components.SampleRows
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.viewmodel.TrainingHost
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Chat id for a model on a training host: the bare model id locally, `@target/model` remotely. */
fun chatIdFor(host: TrainingHost, modelId: String): String =
    when (host) {
        is TrainingHost.Local -> modelId
        is TrainingHost.Remote -> "@${host.target}/$modelId"
    }

/** Read-only exact effective spec with duplicate / retrain actions. */
@Composable
private fun SpecTab(
    summary: TrainingJobSummary,
    detail: TrainingJobDetail?,
    onDuplicate: (JsonObject) -> Unit,
    onRetrain: (TrainingJobDetail, String) -> Unit,
) {
    val spec = detail?.spec
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        if (spec == null) {
            // A TRAIN job with a null spec is still loading; any other kind simply has none.
            Caption(
                if (summary.kind == JobKind.TRAIN) "Loading the spec…"
                else "This ${JobStateLabels.kind(summary.kind).lowercase()} job has no training spec.",
            )
            // Only shown once detail has loaded; a job without a spec may still carry an export.
            detail?.export?.let { exp ->
                CodeBlock(
                    code = Jcs.canonicalize(exp),
                    language = "json",
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Non-local return out of SpecTab through the inline Column, so a job without a spec
            // never shows hashes or actions.
            return
        }

        // Pinned hashes — copyable, the reproducibility anchors.
        KeyValueRow(label = "spec_hash", value = summary.specHash ?: "—", mono = true, copyable = summary.specHash != null)
        // A missing or non-primitive resolved_hash shows "—" and is not copyable.
        KeyValueRow(
            label = "resolved_hash",
            value = (detail.resolved?.get("resolved_hash") as? JsonPrimitive)?.content ?: "—",
            mono = true,
            copyable = (detail.resolved?.get("resolved_hash") as? JsonPrimitive)?.content != null,
        )

        // Actions: duplicate / retrain from this (retrain only for succeeded jobs).
        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm), verticalAlignment = Alignment.Top) {
            SecondaryButton(
                label = "Duplicate",
                onClick = { onDuplicate(spec) },
                size = AiButtonSize.Compact,
            )
            // Enabled only for SUCCEEDED jobs; passes the chat model taken from the summary.
            SecondaryButton(
                label = "Retrain from this…",
                onClick = { onRetrain(detail, SampleRows.chatModelOf(summary)) },
                enabled = summary.state == JobState.SUCCEEDED,
                size = AiButtonSize.Compact,
            )
        }

        SectionLabel("Submitted spec (canonical)")
        // JCS canonical form gives a stable key order, so the same spec always renders the same
        // text.
        CodeBlock(
            code = Jcs.canonicalize(spec),
            language = "json",
            modifier = Modifier.fillMaxWidth(),
        )

        // Section omitted entirely when the detail has no resolved values.
        detail.resolved?.let { resolved ->
            SectionLabel("Resolved (every effective value)")
            CodeBlock(
                code = Jcs.canonicalize(resolved),
                language = "json",
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
