/*
 * Renders the target step of the training wizard: selectable host cards with an optional
 * add-target button, then the chosen host's capability report. The report view branches on its
 * loading state. Once the report is ready, it shows the capability panel, offers runtime setup
 * with progress and failure reporting until the runtime is verified, and lists backend radios
 * bound to the draft's backend field. State is only read from WizardUiState, and every user action
 * goes to the view model through selectHost, loadCapabilities, setupRuntime or dispatch.
 */
package com.seldaro.ai.ui.screens.training.wizard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.seldaro.ai.training.CapabilityReport
import com.seldaro.ai.training.spec.SpecLenses
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.screens.training.TrainingEnvironment
import com.seldaro.ai.ui.screens.training.TrainingFormat
import com.seldaro.ai.ui.screens.training.Caption
import com.seldaro.ai.ui.screens.training.FailureBanner
import com.seldaro.ai.ui.screens.training.FieldIssues
import com.seldaro.ai.ui.screens.training.OptionRadio
import com.seldaro.ai.ui.screens.training.components.CapabilityPanel
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.Loadable
import com.seldaro.ai.viewmodel.TrainingHost
import com.seldaro.ai.viewmodel.TrainingWizardViewModel
import com.seldaro.ai.viewmodel.WizardAction
import com.seldaro.ai.viewmodel.WizardOptions
import com.seldaro.ai.viewmodel.WizardUiState

/** Rough setup download size for the target, picked by accelerator and OS. */
fun setupSizeNote(report: CapabilityReport?): String = when {
    // The CUDA check runs first, so any host reporting a "cuda" accelerator gets the largest
    // estimate even on macOS. A null report or null fields fall through to the generic note.
    report?.accelerators?.any { it.kind == "cuda" } == true ->
        "about 7–10 GB (Python, PyTorch with CUDA, llama.cpp)"
    // The OS is matched as the exact string "macos"; any other spelling lands in the else branch.
    report?.host?.os == "macos" -> "about 3–4 GB (Python, MLX, llama.cpp)"
    else -> "several GB (Python, the training packages, llama.cpp)"
}

/**
 * The caller supplies the host list and an optional add-target callback. The selected host, the
 * capabilities, the setup progress and the backend draft are all read from state.
 */
@Composable
internal fun StepTarget(
    state: WizardUiState,
    vm: TrainingWizardViewModel,
    env: TrainingEnvironment,
    hosts: List<TrainingHost>,
    onAddTarget: (() -> Unit)?,
) {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
        SectionLabel("Train on")
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            // A card counts as selected when it equals state.host, so the pill depends on
            // TrainingHost equality, not identity.
            hosts.forEach { host ->
                val selected = host == state.host
                // A click only asks the view model to select the host; the pill moves once the
                // updated state comes back. The test tag is built from host.key.
                PanelCard(
                    modifier = Modifier
                        .widthIn(min = 200.dp)
                        .testTag("ai.training.host.${host.key}"),
                    onClick = { vm.selectHost(host) },
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(env.label(host), color = AiTheme.colors.textPrimary, style = AiTheme.type.bodyStrong)
                        if (selected) StatusPill("selected", status = AiStatus.Info)
                    }
                }
            }
            // A null callback hides the button, so targets can only be chosen from the given
            // hosts.
            if (onAddTarget != null) {
                GhostButton(
                    "Add remote target…",
                    onAddTarget,
                    modifier = Modifier.testTag("ai.training.addTarget"),
                    icon = Icons.Default.Add,
                )
            }
        }

        // Idle is shown the same as Loading, so a spinner appears before the first fetch starts. A
        // failed load retries with refresh = true, as Re-check does.
        when (val caps = state.capabilities) {
            Loadable.Idle, Loadable.Loading -> LoadingState(
                label = "Asking ${env.label(state.host)} what it can train…",
            )
            is Loadable.Failed -> FailureBanner(
                failure = caps.failure,
                onRetry = { vm.loadCapabilities(refresh = true) },
            )
            is Loadable.Ready -> {
                val report = caps.value
                CapabilityPanel(report)

                // First-run setup is offered until the runtime is ready and at
                // least one backend has been verified.
                val setup = state.setup
                // While a setup run exists and has not finished, the button is disabled and shows
                // loading, so a second run cannot be started from here.
                val setupLive = setup != null && !setup.finished
                // Both conditions must hold. For example, a runtime in state "ready" whose
                // backends all have verified null or false still counts as unverified, and the
                // setup button stays.
                val runtimeVerified = report.runtime.state == "ready" && report.backends.any { it.verified == true }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Once the runtime is verified, only Re-check is left in this row.
                    if (!runtimeVerified) {
                        PrimaryButton(
                            "Set up training",
                            onClick = vm::setupRuntime,
                            enabled = !setupLive,
                            loading = setupLive,
                            icon = Icons.Default.Build,
                            modifier = Modifier.testTag("ai.training.setupRuntime"),
                        )
                        Caption(
                            "Downloads ${setupSizeNote(report)} once, then proves each method with a tiny training run.",
                        )
                    }
                    GhostButton(
                        "Re-check",
                        onClick = { vm.loadCapabilities(refresh = true) },
                        icon = Icons.Default.Refresh,
                        size = AiButtonSize.Compact,
                    )
                }
                // The setup block stays visible after the run finishes, so the final state and any
                // failure remain on screen; only the progress bar is hidden.
                if (setup != null) {
                    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                        val total = setup.total
                        val done = setup.done
                        if (!setup.finished) {
                            // The bar is determinate only when total is positive and done is
                            // known. A zero total avoids division by zero by falling back to the
                            // indeterminate bar. The ratio is clamped, so done 150 of total 100
                            // shows a full bar.
                            if (total != null && total > 0 && done != null) {
                                LinearProgressIndicator(
                                    progress = { (done.toFloat() / total.toFloat()).coerceIn(0f, 1f) },
                                    modifier = Modifier.fillMaxWidth(),
                                    color = AiTheme.colors.accent,
                                    trackColor = AiTheme.colors.borderSubtle,
                                )
                            } else {
                                LinearProgressIndicator(
                                    modifier = Modifier.fillMaxWidth(),
                                    color = AiTheme.colors.accent,
                                    trackColor = AiTheme.colors.borderSubtle,
                                )
                            }
                        }
                        // Underscores in phase names become spaces for display.
                        val phase = setup.phase?.replace('_', ' ')
                        // There is no count text when done is unknown. In bytes mode both values
                        // go through TrainingFormat.bytes, even with a null total. Otherwise a
                        // missing total shows as "?", giving for example "3 of ? files". trim
                        // drops the trailing space when the unit is null, giving "3 of 5".
                        val counts = when {
                            done == null -> null
                            setup.unit == "bytes" ->
                                "${TrainingFormat.bytes(done)} of ${TrainingFormat.bytes(total)}"
                            else -> "$done of ${total ?: "?"} ${setup.unit.orEmpty()}".trim()
                        }
                        // listOfNotNull drops missing parts before joining with " · ". When all
                        // parts are missing, the caption reads just "Setup" and the state's wire
                        // value.
                        val details = listOfNotNull(phase, setup.what, counts).joinToString(" · ")
                        Caption(
                            "Setup ${setup.state.wire}" +
                                if (details.isNotEmpty()) " — $details" else "",
                        )
                        // Retrying a failed setup starts setupRuntime again rather than reloading
                        // capabilities.
                        setup.failure?.let {
                            FailureBanner(
                                failure = it,
                                onRetry = vm::setupRuntime,
                            )
                        }
                    }
                }

                SectionLabel("Backend")
                // A null draft value means no backend is set, and the radios then show "auto" as
                // selected.
                val wanted = state.draft[SpecLenses.BACKEND]
                WizardOptions.backends(report).forEach { option ->
                    OptionRadio(
                        option = option,
                        selected = option.value == (wanted ?: "auto"),
                        group = "backend",
                        onSelect = {
                            // Picking "auto" while no backend is set leaves the draft untouched.
                            if (option.value != "auto" || wanted != null) {
                                // Choosing "auto" while another backend is set writes "auto" into
                                // the draft explicitly. Any other option always dispatches its
                                // value.
                                vm.dispatch(WizardAction.SetBackend(option.value))
                            }
                        },
                    )
                }
                FieldIssues("/runtime", state.issues)
            }
        }
    }
}
