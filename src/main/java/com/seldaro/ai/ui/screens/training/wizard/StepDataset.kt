package com.seldaro.ai.ui.screens.training.wizard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.seldaro.ai.platform.externalFileDropTarget
import com.seldaro.ai.training.spec.SpecLenses
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.screens.training.TrainingEnvironment
import com.seldaro.ai.ui.screens.training.Caption
import com.seldaro.ai.ui.screens.training.FailureBanner
import com.seldaro.ai.ui.screens.training.FieldIssues
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.Loadable
import com.seldaro.ai.viewmodel.TrainingHost
import com.seldaro.ai.viewmodel.TrainingWizardViewModel
import com.seldaro.ai.viewmodel.WizardAction
import com.seldaro.ai.viewmodel.WizardOptions
import com.seldaro.ai.viewmodel.WizardUiState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private const val MAX_ISSUES = 50

// Builds a dataset ref, leaving out every key whose value is null or blank.
private fun ref(vararg pairs: Pair<String, String?>): JsonObject =
    JsonObject(
        pairs.mapNotNull { (key, value) ->
            value?.takeIf { it.isNotBlank() }?.let { key to JsonPrimitive(it) }
        }.toMap(),
    )

/**
 * The dataset step of the training wizard: the training data and its format, the evaluation data and
 * an **Inspect** that reads the dataset on the training host.
 */
@Composable
fun StepDataset(state: WizardUiState, model: TrainingWizardViewModel, environment: TrainingEnvironment) {
    val draft = state.draft
    // A local host has no separate host path, so that source chip is hidden for it.
    val isLocalHost = state.host is TrainingHost.Local
    // File choosing needs a file system and a platform that can pick a local directory.
    val canPickLocalDirectory = environment.fileSystem != null && environment.platform.canPickLocalDirectory
    // Which data source is in use is a UI decision; the spec only records the ref shape. Derive the
    // initial selection from the draft.
    var source by rememberSaveable { mutableStateOf(DataSource.of(draft.get(SpecLenses.DATASET_TRAIN))) }
    val train = draft.get(SpecLenses.DATASET_TRAIN)

    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
        if (state.retrain != null) {
            // The retrain panel appears only when the wizard is retraining.
            RetrainDataPanel(state, model)
        }
        SectionLabel("Training data")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
            // The host-path source is not offered for a local host.
            DataSource.entries.filterNot { it == DataSource.HOST_PATH && isLocalHost }.forEach { option ->
                FilterChip(
                    selected = source == option,
                    onClick = { source = option },
                    label = { Text(option.label, style = AiTheme.type.caption) },
                    modifier = Modifier.testTag("ai.training.dataset.source.${option.name.lowercase()}"),
                )
            }
        }

        // Switching the chip only changes which panel is shown; the draft's train ref stays as it
        // was until the new panel writes one, so a stale ref from another source can stay in the
        // spec.
        when (source) {
            // Pick or drop a local .jsonl file.
            DataSource.FILE -> PanelCard(
                modifier = Modifier.fillMaxWidth().externalFileDropTarget(environment.platform.hasExternalFileDrop) { paths ->
                    paths.firstOrNull { it.lowercase().endsWith(".jsonl") }?.let { model.useDatasetPath(it) }
                },
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                    Caption(
                        if (isLocalHost) {
                            "Choose or drop a .jsonl file; the spec names its path on this machine."
                        } else {
                            "Choose or drop a .jsonl file; it is uploaded to the host (verified by its SHA-256) and the spec names the uploaded dataset."
                        },
                    )
                    if (canPickLocalDirectory) {
                        // Disabled while an upload is in progress, so a second pick cannot start
                        // before the first finishes.
                        SecondaryButton(
                            text = "Choose .jsonl…",
                            onClick = model::openDatasetPicker,
                            enabled = state.upload == null,
                            icon = Icons.Default.UploadFile,
                        )
                    } else {
                        Caption("No file picker on this device — use a registered dataset, Hugging Face or a host path.")
                    }
                    // The upload line shows only while an upload state exists.
                    state.upload?.let { UploadLine(it) }
                    // Show the chosen path back, so the pick is confirmed.
                    val picked = train
                    // The confirmation appears only for a path ref, so an uploaded or other ref
                    // shows nothing here.
                    if (picked != null && (picked["source"] as? JsonPrimitive)?.content == "path") {
                        Caption("Using ${(picked["path"] as? JsonPrimitive)?.content}")
                    }
                }
            }

            DataSource.REGISTERED -> RegisteredDatasets(state, model)

            // A Hugging Face dataset, downloaded by the training host.
            DataSource.HUGGING_FACE -> {
                // The four fields read from the train ref only when it is already a Hugging Face
                // ref, so values from a path or registered ref are never passed off as repo,
                // revision, split or config.
                val isHf = (train?.get("source") as? JsonPrimitive)?.content == "hf"
                val repo = hfField(isHf, train, "repo")
                val revision = hfField(isHf, train, "revision")
                val split = hfField(isHf, train, "split")
                val config = hfField(isHf, train, "config")
                Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                    OutlinedTextField(
                        value = repo,
                        onValueChange = { writeHfField(repo, revision, split, config, model, repoValue = it) },
                        label = { hfRepoLabel() },
                        singleLine = true,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm), verticalAlignment = Alignment.Top) {
                        OutlinedTextField(
                            value = revision,
                            onValueChange = { writeHfField(repo, revision, split, config, model, revisionValue = it) },
                            label = { hfRevisionLabel() },
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                        )
                        OutlinedTextField(
                            value = split,
                            onValueChange = { writeHfField(repo, revision, split, config, model, splitValue = it) },
                            label = { hfSplitLabel() },
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                        )
                        OutlinedTextField(
                            value = config,
                            onValueChange = { writeHfField(repo, revision, split, config, model, configValue = it) },
                            label = { hfConfigLabel() },
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    Caption("The training host downloads it; gated datasets need its Hugging Face token (step 2).")
                }
            }

            // A .jsonl already on the training host.
            DataSource.HOST_PATH -> {
                // A ref from any other source shows an empty field instead of that ref's values.
                val path = if ((train?.get("source") as? JsonPrimitive)?.content == "path") {
                    (train?.get("path") as? JsonPrimitive)?.content.orEmpty()
                } else {
                    ""
                }
                OutlinedTextField(
                    value = path,
                    onValueChange = {
                        model.dispatch(WizardAction.SetTrainRef(ref("source" to "path", "path" to it)))
                    },
                    label = { hostPathField(environment, state) },
                    singleLine = true,
                    textStyle = AiTheme.type.code,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        // --- Format ---
        SectionLabel("Format")
        val format = draft.get(SpecLenses.DATASET_FORMAT)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            WizardOptions.datasetFormats().forEach { option ->
                FormatChip(option, selected = option.value == format) { selectFormat(model, option) }
            }
        }
        // The alpaca format also needs its column mapping.
        if (format == "alpaca") AlpacaColumns(state, model)
        // Issues reported for the dataset.
        FieldIssues("/dataset", state.issues)

        // --- Evaluation set ---
        SectionLabel("Evaluation data")
        EvalChoice(state, model)

        // --- Inspect ---
        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
            // Inspect needs both a train ref and a format, and stays disabled while an inspection
            // is loading so it cannot be started twice.
            PrimaryButton(
                text = "Inspect on ${environment.label(state.host)}",
                icon = Icons.Default.FactCheck,
                onClick = model::inspectDataset,
                enabled = train != null && format != null && state.inspection !is Loadable.Loading,
                loading = state.inspection is Loadable.Loading,
                modifier = Modifier.testTag("ai.training.dataset.inspect"),
            )
            // This explains only the missing-input case; a disabled button during loading shows
            // the spinner instead.
            if (train == null || format == null) {
                Caption("Choose the data and its format to inspect it.")
            }
        }
        when (val i = state.inspection) {
            // Before the first inspect nothing is shown below the button.
            Loadable.Idle -> Unit
            Loadable.Loading -> LoadingState(message = "Reading the dataset on the training host…")
            is Loadable.Failed -> FailureBanner(i.failure, retry = model::inspectDataset)
            is Loadable.Ready -> DatasetReportView(i.value)
        }
    }
}
