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

        // The search row is marked busy only while a search is running.
        val busy = browse is ModelCatalogViewModel.BrowseState.Searching
        SearchRow(
            tab = tab,
            query = query,
            busy = busy,
            onQueryChange = viewModel::onQueryChange,
            onSearch = { viewModel.browseAction(tab) },
        )
        // Only the tab with id "url" shows the URL-and-checksum instructions.
        if (tab.id == "url") {
            Text(
                text = "Paste the URL, then the publisher's SHA-256 after a space. " +
                    "Brightloom installs GGUF weights only, over https only, and will not " +
                    "install a file it cannot verify.",
                color = AiTheme.colors.textSecondary,
                style = AiTheme.type.caption,
            )
        }
        // Managed tabs show no task filter.
        if (!tab.managed) {
            TaskFilterRow(tab = tab, current = taskFilter, onSelect = viewModel::setTaskFilter)
        }

        // Binding `browse` to `state` lets each branch read its subtype's fields, such as
        // `message`, `query` and `rows`.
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
                    // Rows are keyed by id, so ids must be unique within `state.rows`; LazyColumn
                    // rejects duplicate keys.
                    items(state.rows, key = { it.id }) { row ->
                        val pull = managedPulls[row.id]
                        // While `managedPulls` holds an entry for this row, the primary action
                        // cancels that pull; otherwise it opens the candidate list.
                        CatalogModelRow(
                            row = row,
                            caution = tab.caution,
                            installState = installs[row.id],
                            managedState = pull,
                            chooserMode = false,
                            onPrimary = {
                                if (pull != null) viewModel.cancelPull(row)
                                else viewModel.openCandidates(row)
                            },
                        )
                    }
                    // The "more" row always comes after every result row, as the last item in the
                    // list.
                    item {
                        MoreRow(state = state, onMore = viewModel::more)
                    }
                }
        }
    }

    // Copied into a local val because a delegated `by` property cannot be smart-cast; the local
    // lets `shown` pass as non-null below.
    val shown = selection
    if (shown != null) {
        SelectionDialog(
            state = shown,
            tab = tab,
            installs = installs,
            supportsGatedRepos = viewModel.supportsGatedRepos,
            onChooseCandidate = viewModel::chooseCandidate,
            onConfirm = viewModel::requestInstall,
            onPullManaged = viewModel::pullManaged,
            onDismiss = viewModel::dismissSelection,
        )
    }

    // Same local copy as `shown`, so `gate` can be passed as non-null.
    val gate = licenseGate
    if (gate != null) {
        LicenseGateDialog(
            gate = gate,
            onAccept = viewModel::acceptLicenseAndInstall,
            onCancel = viewModel::dismissLicenseGate,
        )
    }
}
