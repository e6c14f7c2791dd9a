/*
 * The settings step of the training wizard, which reads the draft spec from WizardUiState and
 * turns each edit into a WizardAction dispatched through the view model rather than changing the
 * draft here. StepSettings shows the preset chips, then the Estimate panel, then, while the toggle
 * is open, one AdvancedFieldEditor per field of each group in AdvancedFields.GROUPS. Estimate
 * picks its content from the state's validation Loadable, and EstimateBody lays out whatever the
 * ready report carries. Issues are matched to editors by JSON pointer through FieldIssues.
 */
package com.seldaro.ai.ui.screens.training.wizard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.seldaro.ai.training.ValidationReport
import com.seldaro.ai.training.spec.SpecLenses
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.MetricStat
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.screens.training.Caption
import com.seldaro.ai.ui.screens.training.FailureBanner
import com.seldaro.ai.ui.screens.training.FieldIssues
import com.seldaro.ai.ui.screens.training.TrainingFormat
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.AdvancedField
import com.seldaro.ai.viewmodel.AdvancedFields
import com.seldaro.ai.viewmodel.FieldKind
import com.seldaro.ai.viewmodel.Loadable
import com.seldaro.ai.viewmodel.TrainingWizardViewModel
import com.seldaro.ai.viewmodel.WizardAction
import com.seldaro.ai.viewmodel.WizardFormat
import com.seldaro.ai.viewmodel.WizardOptions
import com.seldaro.ai.viewmodel.WizardUiState

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The settings step: a preset picker, the host's estimate, and an advanced
 * panel that edits the draft directly.
 */
@Composable
internal fun StepSettings(state: WizardUiState, vm: TrainingWizardViewModel) {
    val draft = state.draft
    // Kept with rememberSaveable so the panel stays open or closed across recreation of the
    // screen; it starts closed.
    var advancedOpen by rememberSaveable { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
        // ---- Short path: presets ------------------------------------------
        SectionLabel("Preset")
        // Null here means the draft carries no preset at all.
        val preset = draft.get(SpecLenses.PRESET)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            for (option in WizardOptions.presets()) {
                // With no preset written, the "balanced" chip shows as selected, matching what the
                // caption below says the host applies; for example, preset null and option.value
                // "balanced" gives selected true.
                val selected = option.value == (preset ?: "balanced")
                FilterChip(
                    selected = selected,
                    onClick = { vm.dispatch(WizardAction.SetPreset(option.value)) },
                    label = { Text(option.label + " — " + option.detail, style = AiTheme.type.caption) },
                    modifier = Modifier.testTag("ai.training.option.preset." + option.value),
                )
            }
        }
        // Shown only when the preset is absent, not when the draft sets "balanced" explicitly.
        if (preset == null) {
            Caption("No preset written: the host applies balanced.")
        }

        // ---- Estimate ------------------------------------------------------
        Estimate(state, vm)

        // ---- Advanced settings toggle --------------------------------------
        GhostButton(
            text = if (advancedOpen) "Hide advanced settings" else "Advanced settings",
            onClick = { advancedOpen = !advancedOpen },
            modifier = Modifier.testTag("ai.training.settings.advanced"),
            icon = if (advancedOpen) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
        )

        // The editors leave composition while closed, so the saved text of number fields is
        // dropped and re-read from the draft on reopening.
        if (advancedOpen) {
            // Every editor below owns one pointer of the draft.
            for ((title, fields) in AdvancedFields.GROUPS) {
                SectionLabel(title)
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
                    verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                ) {
                    for (field in fields) {
                        AdvancedFieldEditor(field, state, vm)
                    }
                }
            }
        }

        // These issues are listed whether or not the advanced panel is open, so problems in hidden
        // fields stay visible.
        FieldIssues("/hyperparameters", state.issues)
        FieldIssues("/checkpointing", state.issues)
        FieldIssues("/evaluation/gate", state.issues)
    }
}

/** One advanced-panel editor, rendered per [FieldKind]. */
@Composable
private fun AdvancedFieldEditor(
    field: AdvancedField,
    state: WizardUiState,
    vm: TrainingWizardViewModel,
) {
    // The width clamp lets the FlowRow wrap editors into columns; the test tag embeds the field's
    // pointer.
    Column(
        modifier = Modifier
            .widthIn(min = 220.dp, max = 320.dp)
            .testTag("ai.training.field." + field.pointer),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
    ) {
        when (field.kind) {
            FieldKind.BOOL -> {
                // Only a JsonPrimitive whose content is exactly "true" or "false" counts; a
                // missing value, a non-primitive or content such as "True" gives null.
                val value = (state.draft.get(field.pointer) as? JsonPrimitive)
                    ?.content
                    ?.toBooleanStrictOrNull()
                // An unset value shows as off, and the "default" caption below is what tells it
                // apart from an explicit false. The switch always writes an explicit boolean, so
                // this editor has no way back to unset.
                val checked = value ?: false
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                ) {
                    Switch(
                        checked = checked,
                        onCheckedChange = {
                            vm.dispatch(WizardAction.SetField(field.pointer, JsonPrimitive(it)))
                        },
                    )
                    Text(field.label, style = AiTheme.type.body, color = AiTheme.colors.textPrimary)
                }
                // No value on the draft: the host's default applies.
                if (value == null) {
                    Caption("default")
                }
            }
            FieldKind.CHOICE -> {
                Text(field.label, style = AiTheme.type.body, color = AiTheme.colors.textPrimary)
                // The draft value as text, compared as a string against each choice below.
                val current = field.display(state.draft)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
                ) {
                    // Writing null clears the pointer so the host default applies; this chip is
                    // selected when the display text is empty.
                    FilterChip(
                        selected = current.isEmpty(),
                        onClick = { vm.dispatch(WizardAction.SetField(field.pointer, null)) },
                        label = { Text("default", style = AiTheme.type.caption) },
                    )
                    // A choice is selected only when its text equals the displayed value exactly.
                    for (choice in field.choices) {
                        FilterChip(
                            selected = current == choice,
                            onClick = {
                                vm.dispatch(
                                    WizardAction.SetField(field.pointer, JsonPrimitive(choice)),
                                )
                            },
                            label = { Text(choice, style = AiTheme.type.caption) },
                        )
                    }
                }
            }
            FieldKind.INT, FieldKind.NUMBER -> {
                // Edited as text; field.parse turns it into the draft's JSON value.
                var text by rememberSaveable(field.pointer) { mutableStateOf(field.display(state.draft)) }
                // The field shows its local text, not the draft, so input the parser rejects stays
                // visible; because the state is keyed by pointer and only initialised once, a
                // draft change from elsewhere while composed is not reflected. Each keystroke
                // dispatches whatever field.parse returns for the whole text.
                OutlinedTextField(
                    value = text,
                    onValueChange = {
                        text = it
                        vm.dispatch(WizardAction.SetField(field.pointer, field.parse(it)))
                    },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = AiTheme.type.code,
                    label = { Text(field.label) },
                    placeholder = field.defaultText?.let { { Text("default $it", style = AiTheme.type.body) } },
                    singleLine = true,
                )
            }
        }
        // The range caption is shown for every kind that has one, under the editor.
        field.range?.let { Caption(it) }
        FieldIssues(field.pointer, state.issues)
    }
}

/**
 * The estimate panel: the host's validation report, or its loading or
 * failure state.
 */
@Composable
private fun Estimate(state: WizardUiState, vm: TrainingWizardViewModel) {
    PanelCard(modifier = Modifier.fillMaxWidth(), title = "Estimate from the training host") {
        // Failed offers a retry through validatePlan(false); Ready renders the report and marks it
        // stale when the state holds no current validation, so an older report stays on screen
        // while a new one is awaited.
        when (val report = state.validation) {
            Loadable.Idle -> Caption("Validating as you edit…")
            Loadable.Loading -> LoadingState(label = "The training host is planning this run…")
            is Loadable.Failed -> FailureBanner(
                failure = report.failure,
                onRetry = { vm.validatePlan(false) },
            )
            is Loadable.Ready -> EstimateBody(report.value, stale = state.currentValidation == null)
        }
    }
}

/**
 * Lays out the metrics a report has and skips those it lacks; a stale report is still shown in
 * full under the updating caption.
 */
@Composable
private fun EstimateBody(report: ValidationReport, stale: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        if (stale) {
            Caption("Updating for your latest edit…")
        }

        val preview = report.resolvedPreview
        // Read only when the preview holds a JsonObject at "hyperparameters" with a primitive at
        // "max_steps"; its content is shown raw, so 1000 appears as "1000".
        val maxSteps = (preview?.get("hyperparameters") as? JsonObject)
            ?.get("max_steps")
            ?.let { (it as? JsonPrimitive)?.content }
        val trainRows = report.dataset?.rowsTrain

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            if (maxSteps != null) {
                MetricStat(label = "Steps", value = maxSteps)
            }
            if (trainRows != null) {
                MetricStat(label = "Train rows", value = trainRows.toString())
            }
            // Peak memory goes through WizardFormat.gib while disk goes through
            // TrainingFormat.bytes, so the two figures use different formatters.
            report.estimate?.let { estimate ->
                MetricStat(label = "Peak memory (est.)", value = WizardFormat.gib(estimate.peakBytes))
                MetricStat(label = "Disk (est.)", value = TrainingFormat.bytes(estimate.diskBytes))
            }
            // The time line shows even without an estimate.
            MetricStat(label = "Time", value = "measured after 20 steps")
        }

        // The confidence enum's name is lowercased into the caption, followed by the estimate's
        // stated basis.
        report.estimate?.let { estimate ->
            Caption(estimate.confidence.name.lowercase() + " confidence — " + estimate.basis)
        }

        // The no-runtime note appears only when both the estimate and the resolved preview are
        // missing; either one alone hides it.
        if (report.estimate == null && report.resolvedPreview == null) {
            Caption(
                "The host has no planning runtime yet (set up training in step 1); " +
                    "the checks above still apply.",
            )
        }
    }
}
