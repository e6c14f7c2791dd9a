package com.seldaro.ai.ui.screens.models

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.seldaro.ai.ai.ModelCatalogEntry
import com.seldaro.ai.engine.ModelLifecycleState
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.ModelCatalogViewModel.CatalogTab
import com.seldaro.ai.viewmodel.ModelCatalogViewModel.ManagedPullState

// Draws one catalog entry as a card with its name, status pills, description, license and measurements.
@Composable
private fun BrowseRow(
    entry: ModelCatalogEntry,
    tab: CatalogTab,
    install: ModelLifecycleState,
    pull: ManagedPullState,
    onOpen: () -> Unit,
) {
    // The whole card is the tap target for onOpen.
    PanelCard(modifier = Modifier.fillMaxWidth(), onClick = onOpen) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                Text(entry.displayName, style = AiTheme.type.bodyStrong, color = AiTheme.colors.textPrimary)
                // Only Installed, Failed and Verifying get a header pill. Downloading shows no
                // pill because the progress block below covers it, and any other state adds
                // nothing here.
                when (install) {
                    is ModelLifecycleState.Installed -> StatusPill("Installed", AiStatus.Success)
                    is ModelLifecycleState.Failed -> StatusPill("Failed", AiStatus.Warning)
                    is ModelLifecycleState.Verifying -> StatusPill("Verifying", AiStatus.Info)
                    else -> Unit
                }
                // Pull state is kept apart from install state, so one row can show an install pill
                // and a pull pill together.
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
            Text(measurementLine(entry, tab), style = AiTheme.type.codeSmall, color = AiTheme.colors.textTertiary)

            // Verifying shows both the header pill and this line, while Downloading appears only
            // here.
            when (install) {
                is ModelLifecycleState.Downloading -> InstallProgress(install)
                is ModelLifecycleState.Verifying -> VerifyingLine()
                else -> Unit
            }
            // The pull message shows only while the pull runs. Once it is Done or Failed, the
            // header pill takes its place.
            if (pull is ManagedPullState.Running) {
                Text(pull.message, style = AiTheme.type.codeSmall, color = AiTheme.colors.textSecondary)
            }
        }
    }
}
