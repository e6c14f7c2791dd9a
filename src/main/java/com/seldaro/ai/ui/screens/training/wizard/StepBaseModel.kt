/*
 * Renders the training wizard's base-model step as a tab row whose selected tab chooses one of
 * four panels. Each panel reads the draft spec through SpecLenses and changes it only by
 * dispatching WizardAction values to the view model, so what is shown always comes from the next
 * WizardUiState. Below the panel, validation issues and a Hugging Face token field are always
 * shown, and a fit pill appears when the chosen base can be described. The Recommended panel
 * dispatches the chosen repo and then calls resolveRevision, and the Hugging Face panel's button
 * calls it directly. The local folder panel checks a folder's contents in a LaunchedEffect.
 */
package com.seldaro.ai.ui.screens.training.wizard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.seldaro.ai.engine.registry.LocalModelRecord
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.externalFileDropTarget
import com.seldaro.ai.training.FitVerdict
import com.seldaro.ai.training.TrainableBaseCatalog
import com.seldaro.ai.training.spec.SpecLenses
import com.seldaro.ai.training.spec.SpecValues
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.screens.training.FailureBanner
import com.seldaro.ai.ui.screens.training.FieldIssues
import com.seldaro.ai.ui.screens.training.TrainingEnvironment
import com.seldaro.ai.ui.screens.training.Caption
import com.seldaro.ai.ui.screens.training.components.HuggingFaceTokenField
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.BaseFacts
import com.seldaro.ai.viewmodel.FitBadge
import com.seldaro.ai.viewmodel.HubLookupState
import com.seldaro.ai.viewmodel.Loadable
import com.seldaro.ai.viewmodel.TrainingHost
import com.seldaro.ai.viewmodel.TrainingWizardViewModel
import com.seldaro.ai.viewmodel.WizardAction
import com.seldaro.ai.viewmodel.WizardFormat
import com.seldaro.ai.viewmodel.WizardOptions
import com.seldaro.ai.viewmodel.WizardUiState
import kotlinx.serialization.json.JsonPrimitive

/**
 * The *Base model* step.
 *
 * Four ways to pick the checkpoint:
 *
 *  - **Recommended** — bases from [TrainableBaseCatalog.recommendedFor] for the
 *    measured host; picking one sets the repo and resolves its revision.
 *  - **Hugging Face** — repo id + revision with an inline resolve.
 *  - **Local folder** — an on-disk HF checkpoint folder.
 *  - **My models** — the host's local registry.
 *
 * The initial tab is derived from the draft's `base_source`.
 */
@Composable
fun StepBaseModel(
    state: WizardUiState,
    model: TrainingWizardViewModel,
    environment: TrainingEnvironment,
) {
    val draft = state.draft
    // The active tab starts at the section the draft is already in.
    var tab by rememberSaveable { mutableStateOf(BaseTab.forSource(draft.get(SpecLenses.BASE_SOURCE))) }
    // When state.models has no value, an empty list is used, so BaseFacts and the My models panel
    // simply see no records.
    val localModels = state.models.valueOrNull ?: emptyList()
    // The file system is only offered when training runs on this machine.
    val local = state.host is TrainingHost.Local

    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
        // The tab index is the enum ordinal, and tabs are emitted in BaseTab.entries order, so
        // index and position line up.
        PrimaryTabRow(selectedTabIndex = tab.ordinal) {
            BaseTab.entries.forEach { entry ->
                Tab(
                    selected = tab == entry,
                    onClick = { tab = entry },
                    text = { Text(entry.label) },
                    modifier = Modifier
                        .heightIn(min = 44.dp)
                        .testTag("ai.training.base.tab.${entry.name.lowercase()}"),
                )
            }
        }
        when (tab) {
            BaseTab.RECOMMENDED -> RecommendedBases(state, model)
            BaseTab.HUGGING_FACE -> HuggingFaceBase(state, model)
            // For a remote host null is passed, which switches the panel to a typed path on the
            // training host and turns off dropping and the folder picker.
            BaseTab.LOCAL_FOLDER -> LocalFolderBase(state, model, environment.fileSystem.takeIf { local })
            BaseTab.MY_MODELS -> MyModels(state, model, localModels)
        }

        // Validation issues for the base model and the initial adapter.
        FieldIssues("/base_model", state.issues)
        FieldIssues("/init_adapter", state.issues)

        // Fit for the chosen base on the measured host.
        val facts = BaseFacts.of(draft, localModels)
        // The pill is shown only when BaseFacts can describe the chosen base; its parameter count
        // and architecture are combined with the host report to estimate the fit.
        facts?.let { chosen ->
            FitPill(WizardOptions.fitFor(draft, state.report, chosen.paramCount, chosen.arch))
        }

        // A token is required when the chosen Hugging Face base is gated.
        val hfGated = draft.get(SpecLenses.BASE_SOURCE) == "hf" &&
            (facts?.gated == true ||
                (state.hub as? HubLookupState.Resolved)?.info?.gated == true)
        PanelCard(modifier = Modifier.fillMaxWidth()) {
            // The lookup lambda is remembered per environment so it keeps one identity across
            // recompositions; with no file system it answers false for every name. remoteTarget
            // stays null for a local host.
            HuggingFaceTokenField(
                storage = environment.credentials,
                environmentHas = remember(environment) { { name ->
                    environment.fileSystem?.hasEnvironmentVariable(name) ?: false
                } },
                remoteTarget = (state.host as? TrainingHost.Remote)?.target,
                gated = hfGated,
            )
        }
    }
}

/** Shows a fit estimate as a status pill. */
@Composable
fun FitPill(fit: FitBadge) {
    // Each verdict maps to one tone; the when has no else branch, so a new FitVerdict value needs
    // a branch here.
    val status = when (fit.verdict) {
        FitVerdict.FITS -> AiStatus.Success
        FitVerdict.TIGHT -> AiStatus.Warning
        FitVerdict.DOES_NOT_FIT -> AiStatus.Danger
        FitVerdict.UNKNOWN -> AiStatus.Neutral
    }
    StatusPill(text = fit.label, status = status)
}

/**
 * Lists the catalog's recommendations for the measured host. Without a capabilities report it
 * shows only a hint and returns before any catalog work.
 */
@Composable
private fun RecommendedBases(state: WizardUiState, model: TrainingWizardViewModel) {
    val report = state.report
    if (report == null) {
        Caption("Load the host's capabilities (step 1) to see which bases fit it.")
        return
    }
    // Unset objective and adapter fall back to "sft" and "lora", and the same values label the
    // caption below.
    val objective = state.draft.get(SpecLenses.OBJECTIVE) ?: "sft"
    val adapter = state.draft.get(SpecLenses.ADAPTER) ?: "lora"
    // The list is recomputed only when the report, objective, adapter or the raw
    // REQUIRE_ACCELERATOR field changes; the flag passed to the catalog comes from
    // WizardOptions.requireAccelerator.
    val options = remember(report, objective, adapter, state.draft.get(SpecLenses.REQUIRE_ACCELERATOR)) {
        TrainableBaseCatalog.recommendedFor(
            report,
            objective,
            adapter,
            WizardOptions.requireAccelerator(state.draft),
        )
    }
    val selected = state.draft.get(SpecLenses.BASE_REPO)

    Caption(
        "Estimates for ${objective.uppercase()} with ${adapter.uppercase()} on this host; " +
            "pick one to pin its current revision.",
    )
    options.forEach { option ->
        val base = option.base
        // A card counts as selected only when the source is "hf" and the repo matches ignoring
        // case, so "Org/Model" in the draft marks the "org/model" card.
        val isSelected = state.draft.get(SpecLenses.BASE_SOURCE) == "hf" && selected.equals(base.repo, ignoreCase = true)
        // Disallowed options get a null onClick and are not clickable; an allowed click first
        // dispatches the repo, then asks the view model to resolve its revision.
        PanelCard(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("ai.training.option.base.${base.repo}"),
            onClick = if (option.allowed) ({ model.dispatch(WizardAction.SetHfBase(base.repo)); model.resolveRevision() }) else null,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Disallowed options keep their name but use the disabled text colour.
                    Text(
                        text = base.displayName,
                        style = AiTheme.type.bodyStrong,
                        color = if (option.allowed) AiTheme.colors.textPrimary else AiTheme.colors.textDisabled,
                    )
                    if (isSelected) StatusPill(text = "selected", status = AiStatus.Info)
                    if (base.gated) StatusPill(text = "gated", status = AiStatus.Warning)
                    // Each option carries its own estimate and verdict, so the pill is built from
                    // them directly rather than through WizardOptions.fitFor.
                    FitPill(FitBadge(option.estimate, option.fit))
                }
                Caption("${base.repo} · ${base.arch} · ${base.license}")
                // The reason line appears only when the option has one and is drawn in the warning
                // colour.
                option.reason?.let { reason ->
                    Text(
                        text = reason,
                        style = AiTheme.type.caption,
                        color = AiTheme.colors.warning.fg,
                        modifier = Modifier.testTag("ai.training.optionReason.base.${base.repo}"),
                    )
                }
            }
        }
    }
}

/**
 * Edits a Hugging Face repo id and revision and reports the state of the last Hub lookup.
 */
@Composable
private fun HuggingFaceBase(state: WizardUiState, model: TrainingWizardViewModel) {
    val draft = state.draft
    // Both fields show the draft's values only while the source is "hf"; for any other source they
    // start empty, and typing switches the draft to a Hugging Face base.
    val repo = if (draft.get(SpecLenses.BASE_SOURCE) == "hf") draft.get(SpecLenses.BASE_REPO).orEmpty() else ""
    val revision = if (draft.get(SpecLenses.BASE_SOURCE) == "hf") draft.get(SpecLenses.BASE_REVISION).orEmpty() else ""

    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        // Editing the repo keeps the current revision, but a blank revision is sent as null.
        OutlinedTextField(
            value = repo,
            onValueChange = { model.dispatch(WizardAction.SetHfBase(it, revision.takeIf { r -> r.isNotBlank() })) },
            label = { Text("Hugging Face repo") },
            textStyle = AiTheme.type.code,
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("ai.training.base.repo"),
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = revision,
                onValueChange = { model.dispatch(WizardAction.SetHfBase(repo, it)) },
                label = { Text("Revision (branch / tag / sha)") },
                textStyle = AiTheme.type.code,
                singleLine = true,
                modifier = Modifier
                    .weight(1f)
                    .testTag("ai.training.base.revision"),
            )
            // The button is disabled for a blank repo and while a lookup is in flight, and shows
            // its loading state during that lookup.
            SecondaryButton(
                text = "Resolve & pin",
                onClick = model::resolveRevision,
                enabled = repo.isNotBlank() && state.hub != HubLookupState.Resolving,
                loading = state.hub == HubLookupState.Resolving,
                icon = Icons.Default.PushPin,
                modifier = Modifier.testTag("ai.training.base.resolve"),
            )
        }

        when (val hub = state.hub) {
            // With no lookup in flight, a warning appears when a repo is set and the revision is
            // blank or not a pinned value per SpecValues.isPinnedRevision; a blank revision is
            // turned into null before that check.
            HubLookupState.Idle -> if (repo.isNotBlank() && !SpecValues.isPinnedRevision(revision.takeIf { it.isNotBlank() })) {
                Caption(
                    "Not pinned yet: a branch can move, so the run would not be reproducible. Resolve it now.",
                    tone = AiStatus.Warning,
                )
            }
            HubLookupState.Resolving -> Caption("Asking the Hub which commit that is…")
            is HubLookupState.Resolved -> Caption(
                buildString {
                    // Only the first 12 characters of the resolved commit sha are shown, followed
                    // by licence and gating when known.
                    append("Pinned to ${hub.info.sha.take(12)}")
                    hub.info.license?.let { append(" · licence $it") }
                    if (hub.info.gated) append(" · gated — the training host needs a token")
                },
                tone = AiStatus.Success,
            )
            is HubLookupState.Failed -> Caption(hub.message, tone = AiStatus.Danger)
        }
    }
}

/**
 * The on-disk checkpoint folder. A dropped or chosen folder's path is taken; with
 * no file system (a remote host) the path on the training host is typed in.
 */
@Composable
private fun LocalFolderBase(
    state: WizardUiState,
    model: TrainingWizardViewModel,
    system: FileSystem?,
) {
    // The path is taken from the draft only while the source is "path"; otherwise the field starts
    // empty.
    val draft = state.draft
    val path = if (draft.get(SpecLenses.BASE_SOURCE) == "path") draft.get(SpecLenses.BASE_PATH).orEmpty() else ""

    // Files the chosen folder lacks; null while unknown or when the folder cannot be read.
    var missing by remember { mutableStateOf<List<String>?>(null) }
    // The effect restarts whenever the path or file system changes, and clearing the result first
    // keeps an old folder's verdict from showing for a new path.
    LaunchedEffect(path, system) {
        missing = null
        // No check runs for a remote host or a blank path, so no completeness caption is shown in
        // those cases.
        if (system == null || path.isBlank()) return@LaunchedEffect
        // A listing that throws yields null, which hides the caption instead of reporting missing
        // files; otherwise the folder's entry names are passed to BaseFolderCheck.
        missing = runCatching {
            BaseFolderCheck.missing(system.listDirectory(path).map { it.name })
        }.getOrNull()
    }

    // Dropping works only with a local file system, and of several dropped paths only the first is
    // used.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .externalFileDropTarget(enabled = system != null) { paths ->
                paths.firstOrNull()?.let { model.dispatch(WizardAction.SetPathBase(it)) }
            },
        verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
    ) {
        Caption(
            if (system != null) {
                "A Hugging Face checkpoint folder on this machine " +
                    "(config.json, tokenizer, *.safetensors). Drop it here or choose it."
            } else {
                "The absolute path of a Hugging Face checkpoint folder on the training host."
            },
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = path,
                onValueChange = { model.dispatch(WizardAction.SetPathBase(it)) },
                label = { Text("Checkpoint folder") },
                textStyle = AiTheme.type.code,
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            // The folder picker is offered only when this machine's file system is available.
            if (system != null) {
                SecondaryButton(
                    text = "Choose folder…",
                    onClick = model::pickBaseFolder,
                    icon = Icons.Default.Folder,
                    size = AiButtonSize.Compact,
                )
            }
        }
        // Three outcomes: null shows nothing, an empty list shows success, and any other list
        // names the missing files, for example "Missing: config.json, tokenizer.json".
        when (val gap = missing) {
            null -> Unit
            emptyList<String>() -> Caption(
                "Looks complete: config, tokenizer and weights are present.",
                tone = AiStatus.Success,
            )
            else -> Caption("Missing: ${gap.joinToString(", ")}", tone = AiStatus.Warning)
        }
    }
}

/**
 * Offers merged base models and trained adapters from the host's registry once it has loaded.
 */
@Composable
private fun MyModels(
    state: WizardUiState,
    model: TrainingWizardViewModel,
    models: List<LocalModelRecord>,
) {
    // While the registry is idle or loading, a loading state is shown; on failure a banner with a
    // retry that calls loadModels is shown; both return early, so the lists below render only when
    // it is Ready.
    when (val loadable = state.models) {
        Loadable.Idle, Loadable.Loading -> {
            LoadingState(label = "Reading the host's model registry…")
            return
        }
        is Loadable.Failed -> {
            FailureBanner(loadable.failure, onRetry = model::loadModels)
            return
        }
        is Loadable.Ready -> Unit
    }
    // Both lists are derived from the models parameter passed in by the caller, not from the
    // loadable's own value.
    val bases = BaseFacts.registryBases(models)
    val adapters = BaseFacts.registryAdapters(models)
    val chosenBase = state.draft.get(SpecLenses.BASE_ID)
    // The chosen adapter id is read from the "id" field of the INIT_ADAPTER JSON object, and only
    // when that field is a JSON primitive; otherwise no adapter card is marked selected.
    val chosenAdapter = (state.draft.get(SpecLenses.INIT_ADAPTER)?.get("id") as? JsonPrimitive)?.content

    SectionLabel("Merged weights (previous runs, imported folders)")
    if (bases.isEmpty()) {
        Caption("No merged_hf models on this host yet — a run that keeps merged weights, or an imported HF folder, appears here.")
    }
    bases.forEach { record ->
        ModelChoice(
            record = record,
            selected = state.draft.get(SpecLenses.BASE_SOURCE) == "registry" &&
                chosenBase == record.id,
            onClick = { model.dispatch(WizardAction.SetRegistryBase(record.id)) },
        )
    }

    SectionLabel("Continue an adapter (optional)")
    if (adapters.isEmpty()) {
        Caption("No trained adapters on this host yet.")
    }
    // Adapter selection is independent of the base source; each card dispatches SetInitAdapter,
    // with null when it is already the chosen one.
    adapters.forEach { record ->
        ModelChoice(
            record = record,
            selected = chosenAdapter == record.id,
            onClick = {
                // Clicking the chosen adapter again clears it.
                model.dispatch(
                    WizardAction.SetInitAdapter(
                        if (chosenAdapter == record.id) null else record.id,
                    ),
                )
            },
        )
    }
}

/**
 * One clickable card for a registry record, showing its name, a selected pill when chosen, its
 * origin and a caption of id, architecture and size.
 */
@Composable
private fun ModelChoice(record: LocalModelRecord, selected: Boolean, onClick: () -> Unit) {
    PanelCard(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("ai.training.option.model.${record.id}"),
        onClick = onClick,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(record.displayName, style = AiTheme.type.bodyStrong, color = AiTheme.colors.textPrimary)
                if (selected) StatusPill(text = "selected", status = AiStatus.Info)
                StatusPill(text = record.origin.wire, status = AiStatus.Neutral)
            }
            // When paramCount is null the size part is null and filterNotNull drops it, so id "m1"
            // with arch "llama" gives the caption "m1 · llama".
            val params = record.paramCount?.let { "${WizardFormat.params(it)} params" }
            Caption(
                listOf(record.id, record.arch, params)
                    .filterNotNull()
                    .joinToString(" · "),
            )
        }
    }
}
