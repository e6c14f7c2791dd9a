/*
 * Renders the browse screen for one catalog source: a search field, an optional task filter, and a
 * result list driven by the view model's browse state, plus a selection dialog and a license
 * dialog. CatalogBrowseTab collects every view-model flow once and passes plain values down. User
 * actions go back only through view-model method references. Opening a result calls select; a
 * non-null selection then shows SelectionDialog, whose body and buttons switch on the
 * SelectionState subtype. A non-null license gate shows LicenseGateDialog. The "url" tab id and
 * the managed flag change the copy, the placeholders and which controls appear.
 */
package com.seldaro.ai.ui.screens.models

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.ModelCatalogViewModel
import com.seldaro.ai.viewmodel.ModelCatalogViewModel.BrowseState
import com.seldaro.ai.viewmodel.ModelCatalogViewModel.CatalogTab
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.Alignment
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.theme.AiRadius
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import com.seldaro.ai.ai.ModelTask
import com.seldaro.ai.ai.ModelCatalogEntry
import com.seldaro.ai.engine.ModelLifecycleState
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.viewmodel.ModelCatalogViewModel.ManagedPullState
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalUriHandler
import com.seldaro.ai.ai.ModelLicense
import com.seldaro.ai.engine.ProgressEta
import com.seldaro.ai.ui.components.GhostButton
import kotlin.ranges.coerceIn
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import com.seldaro.ai.ui.components.SecondaryButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.RadioButton
import com.seldaro.ai.ai.catalog.ResolvedDownload
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.State
import androidx.compose.ui.semantics.clearAndSetSemantics

/**
 * Entry point for one tab. Each collectAsState below recomposes this function when its flow emits.
 * Children receive only snapshot values and callbacks. The only local state is the dialogs'
 * checkbox flags.
 */
@Composable
fun CatalogBrowseTab(
    viewModel: ModelCatalogViewModel,
    tab: CatalogTab,
    modifier: Modifier = Modifier,
) {
    val query by viewModel.query.collectAsState()
    val taskFilter by viewModel.taskFilter.collectAsState()
    val browse by viewModel.browse.collectAsState()
    val selection by viewModel.selection.collectAsState()
    val licenseGate by viewModel.licenseGate.collectAsState()
    val installs by viewModel.installs.collectAsState()
    val managedPulls by viewModel.managedPulls.collectAsState()

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.md),
    ) {
        PageHeader(title = tab.displayName, subtitle = subtitleFor(tab))

        // Only the Searching state counts as busy. It disables the Search button and turns on the
        // button's spinner; the keyboard Search action is wired separately.
        val busy = browse is ModelCatalogViewModel.BrowseState.Searching
        SearchRow(
            tab = tab,
            query = query,
            searching = busy,
            onQueryChange = viewModel::onQueryChange,
            onSearch = { viewModel.search(tab.id) },
        )
        // On the URL tab the text field carries a URL and a checksum separated by a space, so the
        // expected input format is spelled out under the field.
        if (tab.id == "url") {
            Text(
                text = "Paste the URL, then the publisher's SHA-256 after a space. " +
                    "Brightloom installs GGUF weights only, over https only, and will not " +
                    "install a file it cannot verify.",
                color = AiTheme.colors.textSecondary,
                style = AiTheme.type.caption,
            )
        }
        // Managed tabs get no task filter. On a non-managed URL tab, TaskFilterRow adds its own
        // caption above the chips.
        if (!tab.managed) {
            TaskFilterRow(tab = tab, task = taskFilter, onSelect = viewModel::setTaskFilter)
        }

        // Exactly one view is shown for the browse state. Only Results uses weight(1f), so the
        // list takes the height left under the header rows and scrolls within it.
        when (val state = browse) {
            is BrowseState.Idle ->
                IdleHint(tab = tab)
            is BrowseState.Searching ->
                LoadingState(label = "Searching ${tab.displayName}…")
            is BrowseState.Error ->
                ErrorBanner(message = state.message)
            is BrowseState.Empty ->
                EmptyHint(tab = tab, query = state.query)
            is BrowseState.Results ->
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                ) {
                    // Keying by row id keeps each card's identity stable when loadMore appends
                    // rows. LazyColumn rejects duplicate keys, so row ids must be unique within
                    // one Results list.
                    items(state.rows, key = { it.id }) { row ->
                        val pull = managedPulls[row.id]
                        // Opening a row resolves its download candidates for the selection dialog.
                        BrowseRow(
                            entry = row,
                            tab = tab,
                            install = installs[row.id],
                            pull = pull,
                            onOpen = { viewModel.select(row) },
                        )
                    }
                    // A single trailing item after all rows, so the load-more control scrolls with
                    // the list rather than staying pinned.
                    item {
                        MoreRow(results = state, onLoadMore = viewModel::loadMore)
                    }
                }
        }
    }

    // Copies the delegated property into a local so the null check smart-casts; a `by` delegate
    // cannot be smart-cast.
    val shown = selection
    if (shown != null) {
        SelectionDialog(
            state = shown,
            tab = tab,
            installs = installs,
            supportsGatedRepos = viewModel.supportsGatedRepos,
            onChoose = viewModel::chooseCandidate,
            onInstall = viewModel::requestInstall,
            onPull = viewModel::pullManaged,
            onDismiss = viewModel::dismissSelection,
        )
    }

    // Same local copy as for selection. The gate dialog is composed independently of the selection
    // dialog, so both can be active at once.
    val gate = licenseGate
    if (gate != null) {
        LicenseGateDialog(
            gate = gate,
            onAccept = viewModel::acceptLicenseAndInstall,
            onDismiss = viewModel::dismissLicenseGate,
        )
    }
}

/**
 * The URL tab is checked first, so its subtitle wins even if that tab were managed. Other tabs get
 * library wording when managed and community wording otherwise.
 */
private fun subtitleFor(tab: ModelCatalogViewModel.CatalogTab): String = when (tab.id) {
    "url" -> "Install a GGUF file from a URL you supply. Not reviewed by Seldaro."
    else -> if (tab.managed)
        "Your ${tab.displayName} library. ${tab.displayName} downloads and stores these models; " +
            "they are not reviewed by Seldaro."
    else
        "Community models from ${tab.displayName}. Not reviewed by Seldaro."
}

// ── Search row ───────────────────────────────────────────────────────────────

@Composable
private fun SearchRow(
    tab: ModelCatalogViewModel.CatalogTab,
    query: String,
    searching: Boolean,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
) {
    // Switches the placeholder text and the button label between URL-check and search wording.
    val isUrl = tab.id == "url"
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // singleLine together with ImeAction.Search makes the keyboard's action key call onSearch,
        // the same action the button triggers.
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier
                .weight(1f)
                .semantics {
                    // Gives screen readers a label naming the source, since the field has no
                    // visible label, only a placeholder.
                    contentDescription = "${tab.displayName} model search"
                },
            placeholder = {
                Text(
                    text = if (isUrl) "https://host/path/model.gguf  <sha256>"
                           else "Search ${tab.displayName}…",
                    style = AiTheme.type.body,
                    color = AiTheme.colors.textTertiary,
                )
            },
            singleLine = true,
            shape = RoundedCornerShape(AiRadius.md),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSearch() }),
            textStyle = AiTheme.type.body,
        )
        // While a search runs, the button is disabled and shows its loading state, so it cannot
        // start an overlapping search.
        PrimaryButton(
            text = if (isUrl) "Check URL" else "Search",
            onClick = onSearch,
            enabled = !searching,
            loading = searching,
        )
    }
}

/** Horizontally scrolling chip row for filtering by task; a null selection means all tasks. */
@Composable
private fun TaskFilterRow(
  tab: CatalogTab,
  task: ModelTask?,
  onSelect: (ModelTask?) -> Unit,
) {
  // A caption appears only on the URL tab, where the chosen task classifies the supplied file
  // instead of filtering results.
  Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
    if (tab.id == "url") {
      Text(
        text = "Task class for this model — pick the one it was trained for.",
        style = AiTheme.type.caption,
        color = AiTheme.colors.textSecondary,
      )
    }
    Row(
      modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
      horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // "All" is selected exactly when the filter is null. Tapping it clears the filter.
      FilterChip(selected = task == null, onClick = { onSelect(null) }, label = { Text("All") })
      // One chip per enum entry, in declaration order. Tapping a chip that is already selected
      // calls onSelect with the same value again rather than clearing it.
      ModelTask.entries.forEach { t ->
        FilterChip(
          selected = task == t,
          onClick = { onSelect(t) },
          label = { Text(t.label(), style = AiTheme.type.caption) },
        )
      }
    }
  }
}

/**
 * Lowercases the enum name and capitalises the first letter: a name like CHAT becomes "Chat".
 * Underscores are left in place.
 */
private fun ModelTask.label(): String =
  name.lowercase().replaceFirstChar { it.uppercase() }

/** Shown before anything has been fetched. */
@Composable
private fun IdleHint(tab: CatalogTab) {
  // The URL tab gets its own wording. Other tabs state that the source is contacted only when a
  // search is run.
  val text =
    if (tab.id == "url") {
      "Nothing has been fetched yet. Paste a URL above; Orrin Assistant contacts the host only when you ask it to."
    } else {
      "Nothing has been fetched yet. Orrin Assistant does not contact ${tab.displayName} until you " +
        "search — the app starts and runs with the network unplugged."
    }
  Text(text = text, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
}

/** Explains an empty result, which may mean either no matches or an unreachable source. */
@Composable
private fun EmptyHint(tab: CatalogTab, query: String) {
  // The URL tab is checked first, so its format message appears whatever the query. Otherwise a
  // blank query and a non-blank one get different wording, and the latter quotes the query back.
  val text =
    when {
      tab.id == "url" -> "That does not look like an https URL ending in .gguf."
      query.isBlank() -> "No results. ${tab.displayName} may also be unreachable — this source needs a live connection to it."
      else -> "Nothing matched \"$query\", or ${tab.displayName} is unreachable."
    }
  Text(text = text, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
}

// Draws one catalog entry as a card with its name, status pills, description, license and measurements.
@Composable
private fun BrowseRow(
    entry: ModelCatalogEntry,
    tab: CatalogTab,
    install: ModelLifecycleState?,
    pull: ManagedPullState?,
    onOpen: () -> Unit,
) {
    // The whole card is the click target. onOpen is the only action a row offers; installing
    // happens in the dialog it opens.
    PanelCard(modifier = Modifier.fillMaxWidth(), onClick = onOpen) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                Text(entry.displayName, style = AiTheme.type.bodyStrong, color = AiTheme.colors.textPrimary)
                // Only Installed, Failed and Verifying get a pill. Other lifecycle states,
                // including Downloading and a null install, add nothing here; Downloading shows
                // progress further down.
                when (install) {
                    is ModelLifecycleState.Installed -> StatusPill("Installed", AiStatus.Success)
                    is ModelLifecycleState.Failed -> StatusPill("Failed", AiStatus.Warning)
                    is ModelLifecycleState.Verifying -> StatusPill("Verifying", AiStatus.Info)
                    else -> Unit
                }
                // Managed-pull state is shown independently of the install state, so a row can
                // carry both an install pill and a pull pill.
                when (pull) {
                    is ManagedPullState.Done -> StatusPill("Pulled", AiStatus.Success)
                    is ManagedPullState.Failed -> StatusPill("Pull failed", AiStatus.Warning)
                    else -> Unit
                }
            }
            Text(entry.description, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)

            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                StatusPill("via ${tab.displayName}", AiStatus.Neutral)
                LicenseChip(entry.license)
            }
            // measurementLine chooses between managed wording, a known size, or a note that size
            // is read when the row is opened.
            Text(measurementLine(entry, tab), style = AiTheme.type.codeSmall, color = AiTheme.colors.textTertiary)

            // Verifying shows both the pill above and this explanatory line. Downloading shows the
            // progress bar and byte counts.
            when (install) {
                is ModelLifecycleState.Downloading -> InstallProgress(install)
                is ModelLifecycleState.Verifying -> VerifyingLine()
                else -> Unit
            }
            // While a pull runs, its latest message is shown as-is, with no percentage.
            if (pull is ManagedPullState.Running) {
                Text(pull.message, style = AiTheme.type.codeSmall, color = AiTheme.colors.textSecondary)
            }
        }
    }
}

/** Licence chip. Licences that require acceptance are rendered as a warning. */
@Composable
private fun LicenseChip(license: ModelLicense) {
    // UNKNOWN gets fixed text and a warning, and the early return skips the display-name pill.
    if (license == ModelLicense.UNKNOWN) {
        StatusPill("Licence unknown", AiStatus.Warning)
        return
    }
    // Known licenses show a warning colour when they require acceptance and a success colour
    // otherwise.
    StatusPill(
        text = license.display,
        status = if (license.requiresAcceptance) AiStatus.Warning else AiStatus.Success,
    )
}

/** What is known about size: measured, or a note that it is read from the source on open. */
private fun measurementLine(entry: ModelCatalogEntry, tab: ModelCatalogViewModel.CatalogTab): String = when {
    // Managed is checked first, so a managed entry never shows a byte size. Otherwise only a
    // positive size is printed; zero or negative falls through to the read-on-open note.
    tab.managed -> "Stored and served by ${tab.displayName}, not by the Seldaro engine."
    entry.sizeBytes > 0L ->
        "${formatBytes(entry.sizeBytes)} · licence and checksum confirmed when you open it."
    else -> "Size and memory requirements are read from the source when you open it."
}

/** The "load more / end" row below the results. */
@Composable
private fun MoreRow(results: ModelCatalogViewModel.BrowseState.Results, onLoadMore: () -> Unit) {
    // loadingMore is checked before endOfResults, so an in-flight page shows the spinner even if
    // the end flag is already set.
    when {
        results.loadingMore -> LoadingState(label = "Loading more…")
        results.endOfResults -> Text(
            "That is everything this source returned.",
            style = AiTheme.type.caption,
            color = AiTheme.colors.textTertiary,
        )
        else -> GhostButton("Load more", onClick = onLoadMore)
    }
}

/** Download progress: fraction, bytes and ETA. */
@Composable
private fun InstallProgress(downloading: ModelLifecycleState.Downloading) {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        // Progress is clamped to 0..1 before drawing. The lambda form lets the indicator read the
        // value at draw time.
        LinearProgressIndicator(
            progress = { downloading.progress.coerceIn(0f, 1f) },
            modifier = Modifier
                .fillMaxWidth()
                .height(AiRadius.xs),
            color = AiTheme.colors.accent,
            trackColor = AiTheme.colors.panelAlt,
        )
        // The percentage is truncated, not rounded: 0.456 shows as 45%. A value of 1.2 is clamped
        // and shows as 100%. Byte counts go through formatBytes, so a zero total prints "0 MB".
        Text(
            "${(downloading.progress.coerceIn(0f, 1f) * 100).toInt()}% · " +
                "${formatBytes(downloading.downloadedBytes)} / ${formatBytes(downloading.totalBytes)} · " +
                ProgressEta.format(downloading.etaSec),
            style = AiTheme.type.codeSmall,
            color = AiTheme.colors.textSecondary,
        )
    }
}

/** Shown while the checksum of a downloaded model is verified. */
@Composable
private fun VerifyingLine() {
    // Static text; it gives no progress for the verification step.
    Text(
        "Verifying checksum… this can take a minute on a large model. Leave it running.",
        style = AiTheme.type.codeSmall,
        color = AiTheme.colors.accent,
    )
}

/// ────────────────────────────────────────────────────────────────────────
/// SELECTION
/// ────────────────────────────────────────────────────────────────────────

/** The unit-and-file choice dialog for a catalog entry. */
@Composable
private fun SelectionDialog(
    state: ModelCatalogViewModel.SelectionState,
    tab: ModelCatalogViewModel.CatalogTab,
    installs: Map<String, ModelLifecycleState>,
    supportsGatedRepos: Boolean,
    onChoose: (Int) -> Unit,
    onInstall: () -> Unit,
    onPull: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Captured here because the Gated state's confirm button opens the repository page outside the
    // app.
    val uriHandler = LocalUriHandler.current
    // Reset whenever a different selection is shown.
    val acknowledged = remember(state) { mutableStateOf(false) }
    // The install and pull callbacks call the view-model action first and then dismiss, so the
    // dialog closes right after the request. Progress then shows on the row. The acknowledged flag
    // is shared between the body, which sets it through the checkbox, and the confirm button,
    // which reads it for its enabled state.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            SelectionDialogConfirm(
                picked = state,
                onInstall = {
                    onInstall()
                    onDismiss()
                },
                onCancel = onDismiss,
                onPull = {
                    onPull()
                    onDismiss()
                },
                openedTab = supportsGatedRepos,
                tab = tab,
                uriHandler = uriHandler,
                acknowledged = acknowledged,
            )
        },
        dismissButton = { SelectionDialogDismiss(picked = state, onCancel = onDismiss) },
        title = { SelectionDialogTitle(state) },
        text = {
            SelectionDialogBody(
                picked = state,
                openedTab = supportsGatedRepos,
                tab = tab,
                installationsByName = installs,
                onChoose = onChoose,
                acknowledged = acknowledged,
            )
        },
    )
}

// Title slot of the selection dialog.
@Composable
private fun SelectionDialogTitle(
    state: ModelCatalogViewModel.SelectionState,
) {
    // Every selection state carries its entry, so the title shows even while the source is still
    // being resolved.
    Text(state.entry.displayName, style = AiTheme.type.title)
}

// Content slot of the selection dialog, one body per selection state.
@Composable
private fun SelectionDialogBody(
    picked: ModelCatalogViewModel.SelectionState,
    openedTab: Boolean,
    tab: ModelCatalogViewModel.CatalogTab,
    installationsByName: Map<String, ModelLifecycleState>,
    onChoose: (Int) -> Unit,
    acknowledged: MutableState<Boolean>,
) {
    // One body per selection state. For Gated, the suffix depends on the openedTab flag, which
    // receives supportsGatedRepos from the caller.
    when (picked) {
        is ModelCatalogViewModel.SelectionState.Resolving ->
            LoadingState(label = "Reading the source…")
        is ModelCatalogViewModel.SelectionState.Rejected ->
            Text(
                picked.reason,
                style = AiTheme.type.body,
                color = AiTheme.colors.textSecondary,
            )
        is ModelCatalogViewModel.SelectionState.Gated ->
            Text(
                picked.result.message +
                    if (openedTab) {
                        " Open it on ${tab.displayName}, accept the terms there, then try again."
                    } else {
                        " Gated repositories can only be installed from the Seldaro AI desktop app."
                    },
                style = AiTheme.type.body,
                color = AiTheme.colors.textSecondary,
            )
        is ModelCatalogViewModel.SelectionState.Choices -> QuantizationPicker(picked, installationsByName, onChoose)
        is ModelCatalogViewModel.SelectionState.Managed ->
            ManagedBody(
                picked,
                acknowledged = acknowledged.value,
                onAcknowledge = { acknowledged.value = it },
            )
    }
}

// Confirm slot of the selection dialog.
@Composable
private fun SelectionDialogConfirm(
    picked: ModelCatalogViewModel.SelectionState,
    onInstall: () -> Unit,
    onCancel: () -> Unit,
    onPull: () -> Unit,
    openedTab: Boolean,
    tab: ModelCatalogViewModel.CatalogTab,
    uriHandler: UriHandler,
    acknowledged: MutableState<Boolean>,
) {
    // For Choices, Install is enabled only when the verdict has no refusal. The same refusal text
    // appears as an error banner in the picker.
    if (picked is ModelCatalogViewModel.SelectionState.Choices) {
        PrimaryButton(
            "Install",
            onInstall,
            enabled = picked.verdict.refusal == null,
        )
    } else if (picked is ModelCatalogViewModel.SelectionState.Managed) {
        // If the model is already present there is nothing to pull, so only Close is offered.
        // Otherwise the pull button stays disabled until the acknowledgement box is ticked.
        if (picked.inspection.alreadyPresent) {
            GhostButton("Close", onCancel)
        } else {
            PrimaryButton(
                "Pull with ${picked.managerName}",
                onPull,
                enabled = acknowledged.value,
            )
        }
    } else if (picked is ModelCatalogViewModel.SelectionState.Gated) {
        // With openedTab set, the confirm slot opens the repository URL and does not dismiss. The
        // dialog stays open so the person can retry after accepting terms on the source.
        if (openedTab) {
            SecondaryButton(
                "Open on ${tab.displayName}",
                onClick = { uriHandler.openUri(picked.result.repoUrl) },
            )
        } else {
            GhostButton("Close", onCancel)
        }
    } else {
        // Resolving and Rejected offer only Close.
        GhostButton("Close", onCancel)
    }
}

// Dismiss slot of the selection dialog; only states that offer an action can be cancelled.
@Composable
private fun SelectionDialogDismiss(
    picked: ModelCatalogViewModel.SelectionState,
    onCancel: () -> Unit,
) {
    // For Gated, Resolving and Rejected no Cancel appears. Those dialogs close through their
    // confirm-slot button when it is Close, or through onDismissRequest on back or outside tap.
    if (picked is ModelCatalogViewModel.SelectionState.Choices ||
        picked is ModelCatalogViewModel.SelectionState.Managed
    ) {
        GhostButton("Cancel", onCancel)
    }
}

/**
 * The disclosure text is always shown. The acknowledgement checkbox appears only when the model is
 * not already present. The flag it sets belongs to SelectionDialog and is remembered keyed on the
 * selection state, so a new selection starts unticked.
 */
@Composable
private fun ManagedBody(
    state: ModelCatalogViewModel.SelectionState.Managed,
    acknowledged: Boolean,
    onAcknowledge: (Boolean) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        Text(state.inspection.disclosure, style = AiTheme.type.body, color = AiTheme.colors.textSecondary)
        if (state.inspection.alreadyPresent) {
            Text(
                "It is already in your ${state.managerName} library — select it in the model picker.",
                style = AiTheme.type.caption,
                color = AiTheme.colors.textSecondary,
            )
        } else {
            CheckRow(
                acknowledged,
                onAcknowledge,
                "I understand ${state.managerName} fetches and stores these weights, and that Seldaro AI verifies neither them nor their licence.",
            )
            Text(
                "This is asked every time.",
                style = AiTheme.type.codeSmall,
                color = AiTheme.colors.textTertiary,
            )
        }
    }
}

/**
 * Lets the person choose among the repo's quantizations.
 *
 * The recommendation is a default, not a decision: every file is reachable in
 * one tap, each shows its **real** size read from the source, and the footprint
 * is labeled as an estimate (an arithmetic bound, not a measurement).
 */
@Composable
private fun QuantizationPicker(
    choices: ModelCatalogViewModel.SelectionState.Choices,
    lifecycleStates: Map<String, ModelLifecycleState>,
    onChoose: (Int) -> Unit,
) {
    // The count comes straight from the candidate list, so a single file reads "1
    // quantization(s)".
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        Text(
            "${choices.result.candidates.size} quantization(s). Larger files are more " +
                "capable and need more memory; the sizes below are read from the source.",
            color = AiTheme.colors.textSecondary,
            style = AiTheme.type.caption,
        )
        HorizontalDivider(color = AiTheme.colors.borderSubtle)

        // Rows are matched by list index: the chosen row against chosenIndex, the suggested row
        // against recommendedIndex. Tapping a row reports its index back. A row counts as
        // installed only when the lifecycle map holds Installed for that candidate's modelId.
        choices.result.candidates.forEachIndexed { index, candidate ->
            CandidateRow(
                candidate = candidate,
                isChosen = index == choices.chosenIndex,
                isRecommended = index == choices.result.recommendedIndex,
                isInstalled = lifecycleStates[candidate.modelId] is ModelLifecycleState.Installed,
                onClick = { onChoose(index) },
            )
        }

        // A refusal shows as an error banner and a warning as a warning banner. Both can appear
        // together.
        choices.verdict.refusal?.let { ErrorBanner(it) }
        choices.verdict.warning?.let { ErrorBanner(message = it, status = AiStatus.Warning) }

        // The license note applies to the whole repository, so it is shown once below all
        // candidates, not per file.
        LicenseLine(choices.result.license)
    }
}

@Composable
private fun CandidateRow(
    candidate: ResolvedDownload,
    isChosen: Boolean,
    isRecommended: Boolean,
    isInstalled: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the radio button handles clicks; the row itself has no click modifier.
        RadioButton(selected = isChosen, onClick = onClick)
        Column(modifier = Modifier.weight(1f)) {
            // Only the filename is shown: "org/repo/model-Q4.gguf" becomes "model-Q4.gguf". A path
            // with no slash is shown whole, and one ending in a slash yields blank, which falls
            // back to modelId.
            Text(
                // The filename attributes the quantization; the repo is the same
                // for every candidate and would tell no one anything.
                text =
                    candidate.filePath.substringAfterLast('/').ifBlank { candidate.modelId } +
                        if (isRecommended) " \u00b7 suggested" else "",
                color = AiTheme.colors.textPrimary,
                style = AiTheme.type.code,
            )
            // The installed suffix is appended after the size detail, so both stay on one line.
            Text(
                text = candidateDetail(candidate) + if (isInstalled) " \u00b7 already installed" else "",
                color = AiTheme.colors.textSecondary,
                style = AiTheme.type.codeSmall,
            )
        }
    }
}

/**
 * A size of zero or less is treated as unpublished. Otherwise the real size is shown beside the
 * RAM estimate the candidate carries, labelled as derived from file size.
 */
private fun candidateDetail(candidate: ResolvedDownload): String =
    if (candidate.sizeBytes <= 0) {
        "Size not published by this host \u2014 the disk check cannot run for it."
    } else {
        "${formatBytes(candidate.sizeBytes)} \u00b7 ~${candidate.estimatedMinRamGB} GB RAM " +
            "(estimated from file size)"
    }

/**
 * UNKNOWN gets wording that promises a confirmation step, which LicenseGateDialog provides. Every
 * other license shows its display name as declared by the source.
 */
@Composable
private fun LicenseLine(license: ModelLicense) {
    val c = AiTheme.colors
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(AiRadius.md),
        color = c.panelAlt,
        border = BorderStroke(AiRadius.hairline, c.borderSubtle),
    ) {
        Text(
            when (license) {
                ModelLicense.UNKNOWN -> "License: not declared by the publisher. You will be asked " +
                    "to confirm before installing."
                else -> "License: ${license.display} — as declared by the source, not reviewed by Brightfold."
            },
            modifier = Modifier.padding(AiSpacing.md),
            color = c.textSecondary,
            style = AiTheme.type.caption,
        )
    }
}

/**
 * The license gate. Names the license, offers the source's own text, and accepts an
 * [ModelLicense.UNKNOWN] license only after a second, explicit confirmation.
 */
@Composable
private fun LicenseGateDialog(
    gate: ModelCatalogViewModel.LicenseGate,
    onAccept: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Used only by the "Read the license" button, which appears when the license has a URL.
    val uriHandler = LocalUriHandler.current
    val unknown = gate.license == ModelLicense.UNKNOWN
    // Both checkboxes are remembered keyed on the gate, so a new gate starts with both unticked.
    var acknowledged by remember(gate) { mutableStateOf(false) }
    var takeResponsibility by remember(gate) { mutableStateOf(false) }
    // A known license needs only the first box ticked. UNKNOWN needs both, so the second box is
    // what gates acceptance in that case.
    val canAccept = acknowledged && (!unknown || takeResponsibility)

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            PrimaryButton("Accept and download", onClick = onAccept, enabled = canAccept)
        },
        dismissButton = { GhostButton("Cancel", onClick = onDismiss) },
        title = {
            Text(
                if (unknown) "No license declared" else "Accept ${gate.license.display}",
                style = AiTheme.type.title,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                Text(
                    if (unknown) {
                        "${gate.entry.displayName} does not declare a license. Brightfold has not " +
                            "reviewed these weights and cannot tell you what you may do with their output."
                    } else {
                        "${gate.entry.displayName} is distributed under ${gate.license.display}, as declared " +
                            "by the source. Brightfold has not reviewed it."
                    },
                    color = AiTheme.colors.textSecondary,
                    style = AiTheme.type.body,
                )
                // The read button appears only when the license carries a URL; UNKNOWN or URL-less
                // licenses show no link.
                gate.license.url?.let { url ->
                    GhostButton("Read the license", onClick = { uriHandler.openUri(url) })
                }
                CheckRow(
                    checked = acknowledged,
                    onCheckedChange = { acknowledged = it },
                    label = if (unknown) {
                        "I understand no license terms were provided with these weights."
                    } else {
                        "I have read and accept the license for this model."
                    },
                )
                // The responsibility checkbox exists only for an UNKNOWN license, matching the
                // extra condition in canAccept.
                if (unknown) {
                    CheckRow(
                        checked = takeResponsibility,
                        onCheckedChange = { takeResponsibility = it },
                        label = "I accept responsibility for how I use them. This will be asked every time.",
                    )
                }
                // A note appears only when the gate says the answer cannot be remembered;
                // otherwise nothing is said about persistence.
                if (!gate.rememberable) {
                    Text(
                        "This answer is not remembered.",
                        color = AiTheme.colors.textTertiary,
                        style = AiTheme.type.codeSmall,
                    )
                }
            }
        },
    )
}

@Composable
internal fun acceptInstallButton(onAccept: () -> Unit, enabled: Boolean) = PrimaryButton(
    "Accept and install",
    onClick = onAccept, enabled = enabled,
)

@Composable
internal fun cancelButtonContent(onCancel: () -> Unit) { GhostButton("Cancel", onClick = onCancel) }

// ----------------------------- browse tab -----------------------------------

// The whole row is announced as one element labelled by the text; the text itself is hidden
// from accessibility so the label is not read twice.
@Composable
private fun CheckRow(checked: Boolean, onCheckedChange: (Boolean) -> Unit, label: String) = Row(
    modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) { contentDescription = label },
    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
    verticalAlignment = Alignment.CenterVertically,
) {
    // Only the checkbox toggles the value. Tapping the label text does nothing because the row has
    // no click modifier.
    Checkbox(checked = checked, onCheckedChange = onCheckedChange)
    Text(label, color = AiTheme.colors.textPrimary, style = AiTheme.type.caption,
            modifier = Modifier.weight(1f).clearAndSetSemantics {})
}

/**
 * Uses binary units: 1 GB is 1,073,741,824 bytes and 1 MB is 1,048,576 bytes. Zero and negative
 * sizes print "0 MB".
 */
fun formatBytes(bytes: Long): String = when {
    bytes <= 0 -> "0 MB"
    // At or above 1 GiB, one decimal is kept by truncation. 1,610,612,736 bytes is 1.5 GiB, so
    // tenths is 15 and the result is "1.5 GB". 1.99 GiB prints "1.9 GB".
    bytes >= 1024L * 1024L * 1024L -> {
        val gb = bytes.toDouble() / (1024.0 * 1024.0 * 1024.0)
        val tenths = (gb * 10.0).toLong()
        "${tenths / 10}.${tenths % 10} GB"
    }
    else -> "${bytes / (1024 * 1024)} MB"
}

private fun readSearch(state: State<String>): String = state.value
private fun readTask(state: State<ModelTask?>): ModelTask? = state.value
private fun readBrowse(state: State<ModelCatalogViewModel.BrowseState>): ModelCatalogViewModel.BrowseState = state.value
private fun readSelection(state: State<ModelCatalogViewModel.SelectionState>): ModelCatalogViewModel.SelectionState = state.value
private fun readLicenseGate(state: State<ModelCatalogViewModel.LicenseGate?>): ModelCatalogViewModel.LicenseGate? = state.value

internal fun readStates(state: State<Map<String, ModelLifecycleState>>) = state.value
internal fun readPullStates(state: State<Map<String, ModelCatalogViewModel.ManagedPullState>>) = state.value
