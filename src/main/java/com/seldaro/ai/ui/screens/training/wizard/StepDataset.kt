/*
 * Renders the dataset step of the training wizard as a Compose form that reads the spec draft
 * through SpecLenses and writes each edit back by dispatching a WizardAction to
 * TrainingWizardViewModel, so the draft stays the record of what was chosen. The training-data
 * source chip is local saveable UI state, while the ref behind it (a path, a Hugging Face repo or
 * a registered id) lives in the draft and is only shown when its "source" matches the chip. Below
 * it come the format chips, the alpaca column mapping, the evaluation choice and an Inspect
 * button. The button calls model.inspectDataset, and the Loadable in state.inspection then selects
 * the loading, failure or report view. Small helpers such as ref and writeHubRef build the JSON
 * refs, dropping blank parts.
 */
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
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.seldaro.ai.ui.screens.training.TrainingFormat
import com.seldaro.ai.viewmodel.UploadProgress
import com.seldaro.ai.viewmodel.WizardOption
import com.seldaro.ai.ui.screens.training.OptionRadio
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.platform.rememberClipboardCopy
import com.seldaro.ai.training.DatasetReport
import com.seldaro.ai.viewmodel.RetrainDataOption
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.MetricStat
import com.seldaro.ai.ui.components.StatusPill

/**
 * Caps how many issue rows the report draws; the Copy all button hands over report.issuesText()
 * and does not consult this cap.
 */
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
    // Read again on every recomposition, so each field shows the draft as the view model last
    // stored it.
    val draft = state.draft
    // Drives both the hidden host-path chip and the wording of the file caption.
    val isLocalHost = state.host is TrainingHost.Local
    // File choosing needs a file system and a platform that can pick a local directory.
    val canPickLocalDirectory = environment.fileSystem != null && environment.platform.canPickLocalDirectory
    // Which data source is in use is a UI decision; the spec only records the ref shape. Derive the
    // initial selection from the draft.
    var source by rememberSaveable { mutableStateOf(DataSource.of(draft.get(SpecLenses.DATASET_TRAIN))) }
    // The same lens that seeded the source chip, read fresh each time; the chip itself is only
    // seeded once and afterwards changes only by a click.
    val train = draft.get(SpecLenses.DATASET_TRAIN)

    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
        // The retrain panel appears only when the wizard state carries a retrain; a fresh run
        // skips it.
        if (state.retrain != null) {
            RetrainDataPanel(state, model)
        }
        SectionLabel("Training data")
        // Chip test tags come from the lowercased enum name, so renaming an entry changes its tag.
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

        // Switching chips does not clear the draft's training ref; each branch shows the stored
        // values only when the ref's "source" fits that branch, and otherwise shows empty fields.
        when (source) {
            // Pick or drop a local .jsonl file.
            DataSource.FILE -> PanelCard(
                modifier = Modifier.fillMaxWidth().externalFileDropTarget(environment.platform.hasExternalFileDrop) { paths ->
                    paths.firstOrNull { it.lowercase().endsWith(".jsonl") }?.let { model.useDatasetPath(it) }
                },
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                    // The caption wording depends on the host: a local host uses the file where it
                    // lies, and any other host gets it uploaded.
                    Caption(
                        if (isLocalHost) {
                            "Choose or drop a .jsonl file; the spec names its path on this machine."
                        } else {
                            "Choose or drop a .jsonl file; it is uploaded to the host (verified by its SHA-256) and the spec names the uploaded dataset."
                        },
                    )
                    // Without a file picker only the drop target and the other sources remain.
                    if (canPickLocalDirectory) {
                        // Disabled while state.upload is non-null, so a second pick cannot start
                        // during hashing or uploading.
                        SecondaryButton(
                            text = "Choose .jsonl…",
                            onClick = model::pickDatasetFile,
                            enabled = state.upload == null,
                            icon = Icons.Default.UploadFile,
                        )
                    } else {
                        Caption("No file picker on this device — use a registered dataset, Hugging Face or a host path.")
                    }
                    // The progress line exists only while an upload or hash is under way.
                    state.upload?.let { UploadLine(it) }
                    // Show the chosen path back, so the pick is confirmed.
                    val picked = train
                    // Only "path" refs are echoed. For example,
                    // {"source":"path","path":"/data/a.jsonl"} shows "Using /data/a.jsonl", while
                    // a registered or Hugging Face ref shows nothing here.
                    if (picked != null && (picked["source"] as? JsonPrimitive)?.content == "path") {
                        Caption("Using ${(picked["path"] as? JsonPrimitive)?.content}")
                    }
                }
            }

            DataSource.REGISTERED -> RegisteredDatasets(state, model)

            // A Hugging Face dataset, downloaded by the training host.
            DataSource.HUGGING_FACE -> {
                // Gate for all four fields: if the stored ref is a path or registered id, the
                // fields start empty instead of showing keys from another source.
                val isHf = (train?.get("source") as? JsonPrimitive)?.content == "hf"
                val repo = jsonText(isHf, train, "repo")
                val revision = jsonText(isHf, train, "revision")
                val split = jsonText(isHf, train, "split")
                val config = jsonText(isHf, train, "config")
                Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                    // Each field rebuilds the whole ref from the four current values with only its
                    // own part replaced. For example, typing "main" as revision with repo "org/ds"
                    // dispatches {"source":"hf","repo":"org/ds","revision":"main"}; the empty
                    // split and config are dropped by ref.
                    OutlinedTextField(
                        value = repo,
                        onValueChange = { writeHubRef(repo, revision, split, config, model, repo = it) },
                        label = { Text("Repository") },
                        singleLine = true,
                    )
                    // The three secondary fields share the row equally through weight(1f).
                    Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm), verticalAlignment = Alignment.Top) {
                        OutlinedTextField(
                            value = revision,
                            onValueChange = { writeHubRef(repo, revision, split, config, model, revision = it) },
                            label = { Text("Revision") },
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                        )
                        OutlinedTextField(
                            value = split,
                            onValueChange = { writeHubRef(repo, revision, split, config, model, split = it) },
                            label = { Text("Split") },
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                        )
                        OutlinedTextField(
                            value = config,
                            onValueChange = { writeHubRef(repo, revision, split, config, model, config = it) },
                            label = { Text("Config") },
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // Gated repositories rely on the host's token, which is set in another step;
                    // this step only records the ref.
                    Caption("The training host downloads it; gated datasets need its Hugging Face token (step 2).")
                }
            }

            // A .jsonl already on the training host.
            DataSource.HOST_PATH -> {
                // Any "path" ref shows here, including one set from the file branch, because both
                // branches use the same "source" value.
                val path = if ((train?.get("source") as? JsonPrimitive)?.content == "path") {
                    (train?.get("path") as? JsonPrimitive)?.content.orEmpty()
                } else {
                    ""
                }
                // Every keystroke dispatches a new ref; clearing the text leaves
                // {"source":"path"}, because ref drops the blank path.
                OutlinedTextField(
                    value = path,
                    onValueChange = {
                        model.dispatch(WizardAction.SetTrainRef(ref("source" to "path", "path" to it)))
                    },
                    label = { absolutePathHint(environment, state) },
                    singleLine = true,
                    textStyle = AiTheme.type.code,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        // --- Format ---
        SectionLabel("Format")
        // A plain string from the draft, compared with each option's value; null means no chip is
        // selected.
        val format = draft.get(SpecLenses.DATASET_FORMAT)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            // Choosing a chip dispatches SetDatasetFormat with the option's value, which then
            // comes back through the draft on the next recomposition.
            WizardOptions.datasetFormats().forEach { option ->
                FormatChip(option, selected = option.value == format) { dispatchFormat(model, option) }
            }
        }
        // The alpaca format also needs its column mapping.
        if (format == "alpaca") AlpacaColumns(state, model)
        // Issues reported for the dataset.
        FieldIssues("/dataset", state.issues)

        // --- Evaluation set ---
        SectionLabel("Evaluation data")
        // The evaluation choice writes its own ref through SetEvalRef, separately from the
        // training ref above.
        EvalChoice(state, model)

        // --- Inspect ---
        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
            // Enabled only with both a training ref and a format, and not while an inspection is
            // loading; during loading the button shows its spinner instead.
            PrimaryButton(
                text = "Inspect on ${environment.label(state.host)}",
                icon = Icons.Default.FactCheck,
                onClick = model::inspectDataset,
                enabled = train != null && format != null && state.inspection !is Loadable.Loading,
                loading = state.inspection is Loadable.Loading,
                modifier = Modifier.testTag("ai.training.dataset.inspect"),
            )
            // Explains why the button is disabled when either piece is missing.
            if (train == null || format == null) {
                Caption("Choose the data and its format to inspect it.")
            }
        }
        // Idle draws nothing; a failure offers a retry that calls the same inspectDataset.
        when (val i = state.inspection) {
            Loadable.Idle -> Unit
            Loadable.Loading -> LoadingState(label = "Reading the dataset on the training host…")
            is Loadable.Failed -> FailureBanner(i.failure, onRetry = model::inspectDataset)
            is Loadable.Ready -> DatasetReportView(i.value)
        }
    }
}

@Composable
private fun absolutePathHint(environment: TrainingEnvironment, state: WizardUiState) {
    // Used as the host-path field's label, naming the host through the environment.
    Text("Absolute .jsonl path on ${environment.label(state.host)}")
}

/** The currently selected dataset source. */
private fun dataSourceOf(state: MutableState<DataSource>): DataSource = state.value

/** Switch the selected dataset source. */
private fun selectSource(source: DataSource, state: MutableState<DataSource>) {
    state.value = source
}

/** The content of the primitive stored under [key], or "" when [present] is false or the
 *  key holds no primitive. */
private fun jsonText(present: Boolean, obj: JsonObject?, key: String): String =
    if (present) {
        (obj?.get(key) as? JsonPrimitive)?.content ?: ""
    } else {
        ""
    }

/** Stores a Hugging Face reference as the training ref; parts not given keep their current values. */
private fun writeHubRef(
    currentRepo: String,
    currentRevision: String,
    currentSplit: String,
    currentConfig: String,
    model: TrainingWizardViewModel,
    repo: String = currentRepo,
    revision: String = currentRevision,
    split: String = currentSplit,
    config: String = currentConfig,
) {
    // The "source" is always "hf"; any blank repo, revision, split or config is left out of the
    // ref.
    model.dispatch(
        WizardAction.SetTrainRef(
            ref(
                "source" to "hf",
                "repo" to repo,
                "revision" to revision,
                "split" to split,
                "config" to config,
            ),
        ),
    )
}

/** Dispatch a dataset-format selection. */
private fun dispatchFormat(model: TrainingWizardViewModel, option: WizardOption) {
    // Sends only the option's value; the label is for display.
    model.dispatch(WizardAction.SetDatasetFormat(option.value))
}

@Composable
private fun FormatChip(
    option: WizardOption,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The test tag is built from option.value, so every format has its own tag.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = {
            Text(
                text = option.label,
                style = AiTheme.type.caption,
            )
        },
        modifier = Modifier.testTag("ai.training.option.format." + option.value),
    )
}

/** A progress line for the hashing or uploading of a dataset file. */
@Composable
private fun UploadLine(progress: UploadProgress) {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        // The progress lambda is remembered with progress as its key, so each new UploadProgress
        // object yields a new lambda that reads its numbers.
        LinearProgressIndicator(
            progress = remember<() -> Float>(progress) {
                {
                    // Guards against a zero total, which would divide to NaN or infinity. For
                    // example, 512 of 2048 bytes gives 0.25, and coerceIn keeps the bar within
                    // 0..1 even if bytesDone overshoots.
                    if (progress.bytesTotal > 0) {
                        (progress.bytesDone.toFloat() / progress.bytesTotal).coerceIn(0f, 1f)
                    } else {
                        0f
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            color = AiTheme.colors.accent,
            trackColor = AiTheme.colors.borderSubtle,
        )
        // Any phase other than HASHING is labelled "Uploading".
        Caption(
            "${if (progress.phase == UploadProgress.Phase.HASHING) "Hashing" else "Uploading"} " +
                "${progress.fileName} — ${TrainingFormat.bytes(progress.bytesDone)} of ${TrainingFormat.bytes(progress.bytesTotal)}",
        )
    }
}

@Composable
private fun RegisteredDatasets(state: WizardUiState, model: TrainingWizardViewModel) {
    // Idle is drawn the same as Loading, so the listing message also shows before any load has
    // begun.
    when (val datasets = state.datasets) {
        Loadable.Idle, Loadable.Loading -> LoadingState(label = "Listing the host's datasets…")
        is Loadable.Failed -> FailureBanner(
            failure = datasets.failure,
            onRetry = model::loadDatasets,
        )
        is Loadable.Ready -> {
            // With an empty list the loop below draws nothing, so this caption is all that shows.
            if (datasets.value.isEmpty()) {
                Caption("No datasets registered on this host yet.")
            }
            // Id of the dataset currently chosen in the draft, if any.
            val chosen = state.draft[SpecLenses.DATASET_TRAIN]?.get("id")
                ?.let { (it as? JsonPrimitive)?.content }
            // listOfNotNull drops a null format guess or origin, so the detail reads, for example,
            // "ds-1 · 120 rows · <size> · chatml" with one part fewer for each missing value.
            datasets.value.forEach { dataset ->
                val detail = listOfNotNull(
                    dataset.id,
                    "${dataset.rows} rows",
                    TrainingFormat.bytes(dataset.sizeBytes),
                    dataset.formatGuess,
                    dataset.origin,
                ).joinToString(" · ")
                // A radio is selected when its id equals the draft's "id"; path and Hugging Face
                // refs have no "id", so no radio is selected then.
                OptionRadio(
                    option = WizardOption(
                        value = dataset.id,
                        label = dataset.sourceName.ifBlank { dataset.id },
                        enabled = true,
                        detail = detail,
                    ),
                    selected = chosen == dataset.id,
                    group = "dataset",
                    onSelect = { model.useRegisteredDataset(dataset) },
                )
            }
        }
    }
}

/** The Alpaca column mapping. */
@Composable
private fun AlpacaColumns(state: WizardUiState, model: TrainingWizardViewModel) {
    // May be null when no mapping is stored; every column then reads as empty text.
    val columns = state.draft[SpecLenses.ALPACA_COLUMNS]
    // Local reader: a missing key or a non-primitive value gives "".
    fun value(key: String) = (columns?.get(key) as? JsonPrimitive)?.content.orEmpty()
    val instruction = value("instruction")
    val input = value("input")
    val output = value("output")
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        // Empty fields are allowed; the caption says that leaving them empty means the names
        // instruction, input and output.
        Caption("Alpaca column mapping — leave empty for instruction / input / output.")
        Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // Each field passes the other two current values with its own new text, so the action
            // always carries all three columns.
            OutlinedTextField(
                value = instruction,
                onValueChange = { setAlpacaInstructionColumn(model, input, output, it) },
                modifier = Modifier.weight(1f),
                label = { Text("instruction") },
                singleLine = true,
            )
            // Same pattern: the input setter receives the current instruction and output.
            OutlinedTextField(
                value = input,
                onValueChange = { setAlpacaInputColumn(model, instruction, output, it) },
                modifier = Modifier.weight(1f),
                label = { Text("input") },
                singleLine = true,
            )
            // Same pattern: the output setter receives the current instruction and input.
            OutlinedTextField(
                value = output,
                onValueChange = { setAlpacaOutputColumn(model, instruction, input, it) },
                modifier = Modifier.weight(1f),
                label = { Text("output") },
                singleLine = true,
            )
        }
    }
}

/** Looks up a JSON object key's raw string content, or "" when absent. */
private fun alpacaColumn(args: JsonObject?, key: String): String =
    (args?.get(key) as? JsonPrimitive)?.content ?: ""

/** Writes one ALPACA column, keeping the other two. */
private fun setAlpacaInstructionColumn(
    model: TrainingWizardViewModel, input: String, output: String, instruction: String,
) {
    // The edited column comes last in the parameter list, but the action always takes the columns
    // in instruction, input, output order, so each setter reorders its arguments here.
    model.dispatch(WizardAction.SetAlpacaColumns(instruction, input, output))
}

/**
 * Input variant: the edited input comes last and is moved into the middle slot of the action.
 */
private fun setAlpacaInputColumn(
    model: TrainingWizardViewModel, instruction: String, output: String, input: String,
) {
    model.dispatch(WizardAction.SetAlpacaColumns(instruction, input, output))
}

/**
 * Output variant: the edited output comes last and stays last in the action.
 */
private fun setAlpacaOutputColumn(
    model: TrainingWizardViewModel, instruction: String, input: String, output: String,
) {
    model.dispatch(WizardAction.SetAlpacaColumns(instruction, input, output))
}

/** Evaluation source: default split, custom split, a separate file on the host, or none. */
@Composable
private fun EvalChoice(state: WizardUiState, model: TrainingWizardViewModel) {
    // The stored eval ref, or null; its shape decides which card counts as selected.
    val eval = state.draft[SpecLenses.DATASET_EVAL]
    // The kind string decides the card highlights below; the "dataset" and "hf" kinds both
    // highlight the file card.
    val kind = EvalRefs.kind(eval)
    // The share text starts at "5" and is not read back from the draft; it is kept across
    // recreation through rememberSaveable.
    var split by rememberSaveable { mutableStateOf("5") }
    // Seeded once from the draft's eval "path"; after that it holds what the user typed even when
    // another card is chosen.
    var path by rememberSaveable {
        mutableStateOf((eval?.get("path") as? JsonPrimitive)?.content ?: "")
    }

    // The default card clears the eval ref by dispatching null.
    OptionRadio(
        option = WizardOption("default", "Split off 5 % (default)", true,
            detail = "seeded; at most 2000 examples"),
        selected = kind == "default", group = "eval",
        onSelect = { model.dispatch(WizardAction.SetEvalRef(null)) },
    )
    // Dispatches only when EvalRefs.split accepts the current share text; otherwise a click
    // changes nothing.
    OptionRadio(
        option = WizardOption("split", "Split off a custom share", true, detail = "(0, 50] %"),
        selected = kind == "split", group = "eval",
        onSelect = { EvalRefs.split(split)?.let { model.dispatch(WizardAction.SetEvalRef(it)) } },
    )
    // Each edit keeps the raw text, even unparsable text, but dispatches only when EvalRefs.split
    // returns a ref.
    if (kind == "split") {
        OutlinedTextField(
            value = split, onValueChange = { text ->
                split = text
                EvalRefs.split(text)?.let { model.dispatch(WizardAction.SetEvalRef(it)) }
            },
            label = { Text("Eval share (%)") },
            singleLine = true,
        )
    }
    // This card also stands for eval refs of the "dataset" and "hf" kinds, which have no card of
    // their own.
    OptionRadio(
        option = WizardOption("path", "A separate eval file on the host", true),
        selected = kind == "path" || kind == "dataset" || kind == "hf", group = "eval",
        // Selecting the card commits an already typed path; with no path typed nothing is dispatched.
        onSelect = {
            if (path.isNotBlank()) {
                model.dispatch(WizardAction.SetEvalRef(ref("source" to "path", "path" to path)))
            }
        },
    )
    // Shown when a path ref is stored or a path has been typed, so the typed text stays visible
    // after another card is chosen; clearing it dispatches null.
    if (kind == "path" || path.isNotBlank()) {
        OutlinedTextField(
            value = path, onValueChange = {
                path = it
                model.dispatch(WizardAction.SetEvalRef(
                    if (it.isBlank()) null else ref("source" to "path", "path" to it)))
            },
            label = { Text("Eval file path") },
            singleLine = true, textStyle = AiTheme.type.code, modifier = Modifier.fillMaxWidth(),
        )
    }
    // Stores EvalRefs.NONE as the eval ref, which is a separate choice from the null used by the
    // default card.
    OptionRadio(
        option = WizardOption("none", "No evaluation", true,
            detail = "not recommended: no eval loss, no baseline comparison, no gate"),
        selected = kind == "none", group = "eval",
        onSelect = { model.dispatch(WizardAction.SetEvalRef(EvalRefs.NONE)) },
    )
    // The warning appears only for this kind.
    if (kind == "none") {
        Caption("Without eval data the run cannot show whether it improved on the base.",
            tone = AiStatus.Warning)
    }
}

// ---- retrain panel ----------------------------------------------------------------------

/** Data-step panel for a retrain, titled after the parent model or, failing that, the parent job. */
@Composable
private fun RetrainDataPanel(state: WizardUiState, model: TrainingWizardViewModel) {
    // Returns without drawing anything if no retrain is set, even though the caller already
    // checks.
    val retrain = state.retrain ?: return
    // The title falls back to the parent job id only when parentModelId is null.
    PanelCard(
        title = "Retrain from ${retrain.parentModelId ?: retrain.parentJobId}",
        modifier = Modifier.fillMaxWidth(),
    ) { RetrainDataPanelContent(state, model) }
}

@Composable
private fun RetrainDataPanelContent(state: WizardUiState, model: TrainingWizardViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        // One radio per RetrainDataOption; all of them are disabled while state.composing is set,
        // and the selected one is state.composed.
        RetrainDataOption.entries.forEach { opt ->
            OptionRadio(
                WizardOption(opt.name, opt.label, enabled = state.composing == null, detail = opt.detail),
                selected = state.composed == opt,
                group = "retrain",
                onSelect = remember(model, opt) { { model.useRetrainData(opt) } },
            )
        }
        // Options stay disabled while a dataset is being composed.
        state.composing?.let {
            // Names the option being composed, lowercased, for as long as composing lasts.
            LoadingState(label = "Composing ${it.label.lowercase()} on the host…")
        }
    }
}

@Composable
fun DatasetReportView(report: DatasetReport) {
    // The clipboard callback is built here so the inner view only receives a plain function.
    val onCopy = rememberClipboardCopy()
    // Public entry point that carries the report's test tag and passes the copy callback to the
    // private overload.
    PanelCard(Modifier.fillMaxWidth().testTag("ai.training.dataset.report")) {
        DatasetReportView(report, onCopy)
    }
}

/** Dataset check report: status pills, metrics, token histogram and the first issues. */
@Composable
private fun DatasetReportView(report: DatasetReport, onCopy: (String) -> Unit) {
    // The private overload draws the pills, metrics, histogram and issue list from a single
    // DatasetReport.
    PanelCard {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The overall verdict comes from report.ok alone, not from the issue count.
                StatusPill(
                    if (report.ok) "usable" else "has errors",
                    status = if (report.ok) AiStatus.Success else AiStatus.Danger,
                )
                // Optional pills appear only when the value is known; an absent chat template
                // shows as a warning, not an error.
                report.format?.let { StatusPill(it, status = AiStatus.Neutral) }
                report.templatePresent?.let { present ->
                    StatusPill(
                        if (present) "chat template present" else "no chat template",
                        status = if (present) AiStatus.Success else AiStatus.Warning,
                    )
                }
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.xl),
                verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            ) {
                // Rows and Valid always show; each nullable metric after them is skipped when
                // null.
                MetricStat("Rows", report.rows.toString())
                MetricStat("Valid", report.rowsValid.toString())
                report.duplicates?.let { MetricStat("Duplicates", it.toString()) }
                // The label uses maxSeqLen when known. For example, 2048 gives "Over 2048 tokens";
                // without it the label reads "Over max tokens".
                report.overMaxSeqLen?.let { MetricStat("Over ${report.maxSeqLen ?: "max"} tokens", it.toString()) }
                report.leakage?.let { MetricStat("Train/eval overlap", it.toString()) }
                report.tokens?.p95?.let { MetricStat("Tokens p95", it.toString()) }
            }
            // Token-length histogram against the sequence-length bound.
            report.tokens?.histogram?.takeIf { it.isNotEmpty() }?.let { histogram ->
                TokenHistogram(histogram, report.maxSeqLen)
            }
            // The issue section, with its heading and copy button, appears only when there are
            // issues.
            if (report.issues.isNotEmpty()) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A "+" marks a truncated list. For example, 200 issues with issuesTruncated
                    // gives "Issues (200+)".
                    SectionLabel(
                        "Issues (${report.issues.size}${if (report.issuesTruncated) "+" else ""})",
                        modifier = Modifier.weight(1f),
                    )
                    // The copy lambda is remembered by onCopy and report, so a new report gives a
                    // new lambda.
                    GhostButton("Copy all", onClick = remember(onCopy, report) { { onCopy(report.issuesText()) } }, size = AiButtonSize.Compact, icon = Icons.Default.ContentCopy)
                }
                // Draws at most MAX_ISSUES rows. For example, 200 issues draw 50 rows while the
                // heading still counts 200.
                report.issues.take(MAX_ISSUES).forEach { issue ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Issues without a line number show a dash in the fixed 72 dp column, so
                        // the messages stay aligned.
                        Text(
                            issue.line?.let { "line $it" } ?: "—",
                            color = AiTheme.colors.textTertiary,
                            style = AiTheme.type.codeSmall,
                            modifier = Modifier.width(72.dp),
                        )
                        // Only "error" and "warning" severities get their own colours; any other
                        // value uses the secondary text colour.
                        Text(
                            "${issue.message} (${issue.code})",
                            style = AiTheme.type.caption,
                            color = when (issue.severity) {
                                "error" -> AiTheme.colors.danger.fg
                                "warning" -> AiTheme.colors.warning.fg
                                else -> AiTheme.colors.textSecondary
                            },
                        )
                    }
                }
                // The count shown here is the size of the issue list, not the rows drawn above it.
                if (report.issuesTruncated) Caption("Only the first ${report.issues.size} issues are reported.")
            }
        }
    }
}
