/*
 * Renders the final wizard step from one WizardUiState snapshot and sends every user action back
 * to TrainingWizardViewModel: saving, retrying validation, acknowledging warnings, dismissing
 * errors and starting. It keeps no state of its own, so each click only calls the view model, and
 * the step redraws when the state it produces changes. Sections stack in a fixed order: summary,
 * unrendered fields, canonical JSON with its hash, validation status and findings, estimate,
 * warning acknowledgement, error banner and the Start row. Whether Start is enabled comes from
 * state.startBlockedReason and state.starting, not from checks made here.
 */
package com.seldaro.ai.ui.screens.training.wizard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role

import com.seldaro.ai.training.spec.IssueSeverity
import com.seldaro.ai.training.spec.JsonPointer
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.CodeBlock
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.KeyValueRow
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.screens.training.TrainingEnvironment
import com.seldaro.ai.ui.screens.training.TrainingFormat
import com.seldaro.ai.ui.screens.training.Caption
import com.seldaro.ai.ui.screens.training.IssueList
import com.seldaro.ai.ui.screens.training.FailureBanner
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.Loadable
import com.seldaro.ai.viewmodel.TrainingWizardViewModel
import com.seldaro.ai.viewmodel.WizardFormat
import com.seldaro.ai.viewmodel.WizardUiState

/**
 * Review step: a summary of the spec, any fields this app does not render,
 * the canonical JSON that Start sends, the validation findings and the
 * Start button.
 */
@Composable
fun StepReview(
    state: WizardUiState,
    vm: TrainingWizardViewModel,
    env: TrainingEnvironment,
) {
    val theme = AiTheme
    val canonicalJson = state.canonicalJson
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
        PanelCard(title = "Summary", modifier = Modifier.fillMaxWidth()) {
            // Each entry from SpecSummary.lines is destructured as a label and value pair, and the
            // host row is always appended after them.
            for ((label, value) in SpecSummary.lines(state.draft)) {
                KeyValueRow(key = label, value = value)
            }
            KeyValueRow(
                key = "Trains on",
                value = env.label(state.host),
            )
        }

        // Each unknown field is shown as a pointer string through JsonPointer.display; when the
        // list is empty the whole card is omitted.
        val unknown = state.draft.unknownFields()
        if (unknown.isNotEmpty()) {
            PanelCard(
                modifier = Modifier.fillMaxWidth().testTag("ai.training.spec.unknownFields"),
                title = "Fields this app version does not render",
            ) {
                Caption(
                    "They are kept and sent as written; the training host decides whether it understands them.",
                )
                for (field in unknown) {
                    Text(
                        JsonPointer.display(field),
                        style = theme.type.code,
                        color = theme.colors.textPrimary,
                    )
                }
            }
        }

        SectionLabel("Spec (canonical JSON — exactly what Start sends)")
        // The block shows state.canonicalJson unchanged, and the hash beside it is state.specHash
        // rather than a value computed here.
        CodeBlock(
            code = canonicalJson,
            language = "json",
            modifier = Modifier.fillMaxWidth().testTag("ai.training.review.json"),
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "spec_hash ${state.specHash}",
                style = theme.type.codeSmall,
                color = theme.colors.textSecondary,
                modifier = Modifier.testTag("ai.training.review.hash"),
            )
            // The pill appears only when the current validation carries a host hash. Equal strings
            // show agreement; otherwise only the first 12 characters of the host hash are shown,
            // and a shorter hash is shown whole by take.
            state.currentValidation?.specHash?.let { hostHash ->
                if (hostHash == state.specHash) {
                    StatusPill("host agrees", AiStatus.Success)
                } else {
                    StatusPill(
                        "host computed ${hostHash.take(12)}",
                        AiStatus.Warning,
                    )
                }
            }
            // Saving is offered only when the environment provides a file system and a folder can be picked.
            if (env.fileSystem != null && env.platform.canPickLocalDirectory) {
                SecondaryButton(
                    text = "Save spec…",
                    onClick = vm::saveSpec,
                    icon = Icons.Default.Save,
                )
            }
        }

        SectionLabel("Validation")
        // Issues found when the spec was opened are listed separately from the host's validation
        // findings below.
        if (state.openIssues.isNotEmpty()) {
            Caption("Found when the spec was opened:")
            IssueList(state.openIssues)
        }
        // Idle and Loading both show the spinner. A failure offers a retry through
        // validatePlan(false). Ready with no current validation means the result belongs to an
        // earlier edit, so a caption replaces the findings summary.
        when (val v = state.validation) {
            Loadable.Idle, Loadable.Loading -> LoadingState(
                label = "The training host is validating this spec…",
            )
            is Loadable.Failed -> FailureBanner(
                failure = v.failure,
                onRetry = { vm.validatePlan(false) },
            )
            is Loadable.Ready -> {
                if (state.currentValidation == null) {
                    Caption("Re-validating your latest edit…")
                }
            }
        }
        val issues = state.issues
        // The success pill needs a current validation, so an empty list while re-validating is not
        // shown as a clean result. The issue list is still composed when it is empty.
        if (issues.isEmpty() && state.currentValidation != null) {
            StatusPill("no findings", AiStatus.Success)
        }
        IssueList(issues, modifier = Modifier.testTag("ai.training.review.issues"))

        // The estimate is read only from the current validation; the confidence enum name is
        // lowercased, so a value named HIGH prints as "high".
        state.currentValidation?.estimate?.let { estimate ->
            Caption(
                text = "Estimate: peak memory ≈ ${WizardFormat.gib(estimate.peakBytes)}, " +
                    "disk ≈ ${TrainingFormat.bytes(estimate.diskBytes)} " +
                    "(${estimate.confidence.name.lowercase()} confidence). " +
                    "Time is measured after the first 20 steps.",
            )
        }

        // The acknowledgement row is shown only when there is at least one warning.
        val needsAck = issues.any { it.severity == IssueSeverity.WARNING }
        if (needsAck) {
            // The whole row is the toggle target and reports itself as a checkbox; the Checkbox
            // below has no onCheckedChange, so it only displays state.warningsAcknowledged and
            // does not take the click itself.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("ai.training.review.ack")
                    .toggleable(
                        value = state.warningsAcknowledged,
                        role = Role.Checkbox,
                        onValueChange = vm::acknowledgeWarnings,
                    ),
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(
                    checked = state.warningsAcknowledged,
                    onCheckedChange = null,
                )
                Text(
                    "I have read the warnings above",
                    style = theme.type.body,
                    color = theme.colors.textPrimary,
                )
            }
        }

        // An error from state.error is shown with a dismiss action that calls vm.dismissMessages.
        state.error?.let { FailureBanner(failure = it, onDismiss = vm::dismissMessages) }

        val blocked = state.startBlockedReason
        Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The button is enabled only when there is no blocked reason and no start is in
            // progress; while starting it shows its loading state instead.
            PrimaryButton(
                text = "Start training",
                onClick = vm::start,
                enabled = blocked == null && !state.starting,
                loading = state.starting,
                icon = Icons.Default.PlayArrow,
                modifier = Modifier.testTag("ai.training.start"),
            )
            // The reason text takes the remaining width through weight, so a long message wraps
            // beside the button instead of pushing it away.
            if (blocked != null) {
                Text(
                    blocked,
                    style = theme.type.caption,
                    color = theme.colors.textSecondary,
                    modifier = Modifier.weight(1f).testTag("ai.training.startBlocked"),
                )
            }
        }
    }
}
