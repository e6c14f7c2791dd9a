package com.seldaro.ai.ui.screens.models

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.ModelCatalogViewModel
import com.seldaro.ai.viewmodel.ModelLifecycleState

// Title slot of the selection dialog.
@Composable
private fun SelectionDialogTitle(
    state: ModelCatalogViewModel.SelectionState,
) {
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
    when (picked) {
        is ModelCatalogViewModel.SelectionState.Resolving ->
            LoadingState(message = "Reading the source…")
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
    if (picked is ModelCatalogViewModel.SelectionState.Choices) {
        // Install is blocked while the verdict carries a refusal, even though a quantization may
        // be chosen.
        PrimaryButton(
            "Install",
            onInstall,
            enabled = picked.verdict.refusal == null,
        )
    } else if (picked is ModelCatalogViewModel.SelectionState.Managed) {
        // Nothing is fetched when the weights are already present, so Close replaces Pull,
        // matching the body text that points to the model picker.
        if (picked.inspection.alreadyPresent) {
            GhostButton("Close", onCancel)
        } else {
            // Pull stays disabled until the user ticks the acknowledgement in ManagedBody; both
            // read the same MutableState, so the button reflects the checkbox at once.
            PrimaryButton(
                "Pull with ${picked.managerName}",
                onPull,
                enabled = acknowledged.value,
            )
        }
    } else if (picked is ModelCatalogViewModel.SelectionState.Gated) {
        // openedTab decides whether a gated repository can be resolved by visiting its page; the
        // body text switches on the same flag so the advice and the button agree.
        if (openedTab) {
            SecondaryButton(
                "Open on ${tab.displayName}",
                onClick = { uriHandler.openUri(picked.result.repoUrl) },
            )
        } else {
            GhostButton("Close", onCancel)
        }
    } else {
        GhostButton("Close", onCancel)
    }
}

// Dismiss slot of the selection dialog; only states that offer an action can be cancelled.
@Composable
private fun SelectionDialogDismiss(
    picked: ModelCatalogViewModel.SelectionState,
    onCancel: () -> Unit,
) {
    // Resolving, Rejected and Gated get no Cancel here, because the confirm slot already offers
    // Close or an external link for them and a second dismiss button would duplicate it.
    if (picked is ModelCatalogViewModel.SelectionState.Choices ||
        picked is ModelCatalogViewModel.SelectionState.Managed
    ) {
        GhostButton("Cancel", onCancel)
    }
}

@Composable
private fun ManagedBody(
    state: ModelCatalogViewModel.SelectionState.Managed,
    acknowledged: Boolean,
    onAcknowledge: (Boolean) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        Text(state.inspection.disclosure, style = AiTheme.type.body, color = AiTheme.colors.textSecondary)
        // The disclosure is always shown, but the acknowledgement is only asked for when a pull
        // would actually happen.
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
