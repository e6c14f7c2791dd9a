package com.seldaro.ai.ui.screens.models

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import com.seldaro.ai.ai.ModelCatalogEntry
import com.seldaro.ai.ai.ModelLicense
import com.seldaro.ai.engine.ModelLifecycleState
import com.seldaro.ai.engine.ProgressEta
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.ModelCatalogViewModel
import kotlin.ranges.coerceIn

/** Licence chip. Licences that require acceptance are rendered as a warning. */
@Composable
private fun LicenseChip(license: ModelLicense) {
    // UNKNOWN returns early, so its display and requiresAcceptance are never used.
    if (license == ModelLicense.UNKNOWN) {
        StatusPill("Licence unknown", AiStatus.Warning)
        return
    }
    StatusPill(
        text = license.display,
        status = if (license.requiresAcceptance) AiStatus.Warning else AiStatus.Success,
    )
}

/** What is known about size: measured, or a note that it is read from the source on open. */
private fun measurementLine(entry: ModelCatalogEntry, tab: ModelCatalogViewModel.CatalogTab): String = when {
    // Managed is checked first, so a managed tab never shows a size, even when sizeBytes is
    // positive.
    tab.managed -> "Stored and served by ${tab.displayName}, not by the Seldaro engine."
    // A size of zero or below counts as unknown.
    entry.sizeBytes > 0L ->
        "${formatBytes(entry.sizeBytes)} · licence and checksum confirmed when you open it."
    else -> "Size and memory requirements are read from the source when you open it."
}

/** The "load more / end" row below the results. */
@Composable
private fun MoreRow(results: ModelCatalogViewModel.BrowseState.Results, onLoadMore: () -> Unit) {
    // loadingMore wins over endOfResults. Load more appears only when neither is set.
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
        // Clamped so a value outside 0..1 cannot overfill or underfill the bar.
        LinearProgressIndicator(
            progress = { downloading.progress.coerceIn(0f, 1f) },
            modifier = Modifier
                .fillMaxWidth()
                .height(AiRadius.xs),
            color = AiTheme.colors.accent,
            trackColor = AiTheme.colors.panelAlt,
        )
        // The same clamp as the bar, then truncation. For example, 0.456 shows 45%, and 1.2 shows
        // 100%.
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
    val uriHandler = LocalUriHandler.current
    // Reset whenever a different selection is shown.
    var showLicense by remember(state) { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            val needsAcceptance = state.entry.license.requiresAcceptance
            when {
                // Order matters: while a licence needs acceptance and has not been opened, this
                // button replaces Pull and Install. Opening it sets showLicense, so the next
                // composition falls through to the later branches.
                needsAcceptance && !showLicense -> GhostButton("View licence", onClick = {
                    uriHandler.openUri(state.entry.licenseUrl)
                    showLicense = true
                })
                // A managed tab is checked before the gated test, so a managed source always
                // offers Pull, even for a gated entry.
                tab.managed -> GhostButton("Pull", onClick = {
                    onPull()
                    onDismiss()
                })
                // A gated entry without gated-repo support offers only Close. The note below
                // explains why.
                state.entry.gated && !supportsGatedRepos -> GhostButton("Close", onClick = onDismiss)
                else -> GhostButton("Install", onClick = {
                    onInstall()
                    onDismiss()
                })
            }
        },
        dismissButton = {
            GhostButton("Cancel", onClick = onDismiss)
        },
        title = {
            Text(state.entry.name, style = AiTheme.type.caption)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                LicenseChip(state.entry.license)
                Text(
                    measurementLine(state.entry, tab),
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textSecondary,
                )
                // The index passed to onChoose is the option's position in state.options. The
                // entry at state.selected gets the check mark.
                state.options.forEachIndexed { index, option ->
                    GhostButton(
                        if (index == state.selected) "✓ ${option.label}" else option.label,
                        onClick = { onChoose(index) },
                    )
                }
                if (state.entry.gated && !supportsGatedRepos) {
                    Text(
                        "This source requires access that is not available here.",
                        style = AiTheme.type.caption,
                        color = AiTheme.colors.textTertiary,
                    )
                }
                // Visible only after the licence link was opened. It resets when another selection
                // is shown.
                if (showLicense) {
                    Text(
                        "Read the licence before installing.",
                        style = AiTheme.type.caption,
                        color = AiTheme.colors.textTertiary,
                    )
                }
                // Progress appears only while downloading. Other lifecycle states, or no install
                // at all, show nothing here.
                val install = installs[state.entry.id]
                if (install is ModelLifecycleState.Downloading) {
                    InstallProgress(install)
                }
            }
        },
    )
}
