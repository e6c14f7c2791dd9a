/*
 * Renders the output step of the training wizard: run and model names, artifact checkboxes with
 * size estimates, the keep-merged and register toggles, and a sample-prompt editor. Each control
 * reads its value from state.draft through SpecLenses and sends each edit to vm.dispatch as a
 * WizardAction. Validation messages from state.issues appear under the matching spec paths. The
 * only local state is the raw text of the prompt editor.
 */
package com.seldaro.ai.ui.screens.training.wizard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.seldaro.ai.training.spec.SpecLenses
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.screens.training.Caption
import com.seldaro.ai.ui.screens.training.FieldIssues
import com.seldaro.ai.ui.screens.training.OptionCheck
import com.seldaro.ai.ui.screens.training.TrainingFormat
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.BaseFacts
import com.seldaro.ai.viewmodel.TrainingWizardReducer
import com.seldaro.ai.viewmodel.TrainingWizardViewModel
import com.seldaro.ai.viewmodel.WizardAction
import com.seldaro.ai.viewmodel.WizardOption
import com.seldaro.ai.viewmodel.WizardOptions
import com.seldaro.ai.viewmodel.WizardUiState

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Caps how many prompt lines reach the draft, and is quoted in the caption.
 */
private const val MAX_SAMPLE_PROMPTS = 16

/** Output step — names, artifacts with per-artifact size estimates, keep-merged warning, sample prompts. */
@Composable
fun StepOutput(state: WizardUiState, vm: TrainingWizardViewModel) {
    val spec = state.draft
    // BaseFacts.of can yield null; params then stays null, so no artifact gets a size and the disk
    // warning never shows.
    val facts = BaseFacts.of(spec, state.models.valueOrNull.orEmpty())
    val params = facts?.paramCount
    // Falls back to rank 16 when the draft has no LoRA rank; the rank only feeds the size
    // estimates.
    val rank = spec[SpecLenses.LORA_R]?.toInt() ?: 16
    // Checked states below come from this list, compared by each option's value.
    val artifacts = TrainingWizardReducer.effectiveArtifacts(spec)

    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
        SectionLabel("Names")
        OutlinedTextField(
            value = spec[SpecLenses.NAME].orEmpty(),
            onValueChange = { vm.dispatch(WizardAction.SetName(it)) },
            modifier = Modifier.fillMaxWidth().testTag("ai.training.output.name"),
            singleLine = true,
            label = { Text("run name") },
            textStyle = AiTheme.type.code
        )
        FieldIssues("/name", state.issues)
        OutlinedTextField(
            value = spec[SpecLenses.MODEL_NAME].orEmpty(),
            onValueChange = { vm.dispatch(WizardAction.SetModelName(it)) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("model name") }
        )
        OutlinedTextField(
            value = spec[SpecLenses.DISPLAY_NAME].orEmpty(),
            onValueChange = { vm.dispatch(WizardAction.SetDisplayName(it)) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("display name") }
        )

        SectionLabel("Artifacts")
        // merged_hf is left out here because the keep-merged check below controls it through
        // SetKeepMerged.
        val options = WizardOptions.artifacts(spec, state.report).filter { it.value != "merged_hf" }
        options.forEach { option ->
            val bytes = if (params != null) ArtifactSizes.bytes(option.value, params, rank) else null
            val annotated = if (bytes != null) option.copy(detail = "≈ ${TrainingFormat.bytes(bytes)}") else option
            OptionCheck(annotated, option.value in artifacts, "artifact", onToggle = { on ->
                vm.dispatch(WizardAction.ToggleArtifact(option.value, on))
            })
        }
        // Its checked state is read from whether merged_hf is in the effective artifacts, not from
        // a separate flag.
        OptionCheck(
            option = WizardOption("keep_merged", "Keep merged weights for retraining", enabled = true,
                detail = "lets the next run continue from this one (merged_hf, 2 bytes per parameter)"),
            checked = "merged_hf" in artifacts,
            group = "output",
            onToggle = { vm.dispatch(WizardAction.SetKeepMerged(it)) },
        )
        // Only bases above 8,500,000,000 parameters trigger the warning, at 2 bytes per parameter,
        // so 9,000,000,000 parameters shows about 18,000,000,000 bytes.
        if ("merged_hf" in artifacts && params != null && params > 8_500_000_000L) {
            // Warn about disk use for merged weights of large bases.
            Caption("Merged weights of a base this size take ≈ ${TrainingFormat.bytes(params * 2)} of disk.",
                AiStatus.Warning)
        }
        // Register counts as on when the draft leaves it unset.
        OptionCheck(
            option = WizardOption("register", "Register for chat", enabled = true,
                detail = "adds the verified GGUF to the model registry and the chat picker"),
            checked = spec[SpecLenses.REGISTER] ?: true,
            group = "output",
            onToggle = { vm.dispatch(WizardAction.SetRegister(it)) },
        )
        FieldIssues("/output", state.issues)

        SectionLabel("Sample prompts")
        SamplePrompts(state, vm)
        FieldIssues("/evaluation/samples", state.issues)
    }
}

@Composable
private fun SamplePrompts(state: WizardUiState, vm: TrainingWizardViewModel) {
    // Each prompt entry is an array of turns; only the content string of its last object is shown,
    // and entries of any other shape are dropped.
    val current = (state.draft[SpecLenses.SAMPLE_PROMPTS] as? JsonArray)
        ?.mapNotNull { turn ->
            (turn as? JsonArray)?.lastOrNull()?.let { (it as? JsonObject)?.get("content") }
                ?.let { (it as? JsonPrimitive)?.content }
        }.orEmpty()
    // Seeded from the draft only once, with no keys. After that it keeps the user's raw text,
    // blank lines and lines past the cap included, so later changes to the draft do not refresh
    // the field.
    val text = rememberSaveable {
        mutableStateOf(current.joinToString("\n"))
    }
    Caption("One prompt per line; after training each is answered by the base and by the " +
        "tuned model (up to $MAX_SAMPLE_PROMPTS).")
    OutlinedTextField(
        value = text.value,
        onValueChange = {
            text.value = it
            // Dispatch on every edit.
            vm.dispatch(WizardAction.SetSamplePrompts(it.lines().take(MAX_SAMPLE_PROMPTS)))
        },
        modifier = Modifier.fillMaxWidth().testTag("ai.training.output.samplePrompts"),
        minLines = 3,
        textStyle = AiTheme.type.body
    )
}
