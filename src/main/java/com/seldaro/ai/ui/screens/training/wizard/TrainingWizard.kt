/*
 * Renders one training wizard screen from a single state snapshot collected from the ViewModel.
 * User actions call back into the ViewModel: rail clicks, Back, Next and banner dismissals. The
 * ViewModel then emits new state, and the screen recomposes from it. Data flows from vm.state
 * through the header, the banners, the optional step rail and the current step's card to the
 * footer. The footer's Next button and reason text both come from state.gate. A successful start
 * is passed up through onStarted together with the host in the same snapshot, while env and hosts
 * are only handed through to the step composables.
 */
package com.seldaro.ai.ui.screens.training.wizard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.seldaro.ai.training.StartResult
import com.seldaro.ai.training.spec.IssueSeverity
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.StepIndicator
import com.seldaro.ai.ui.screens.training.FailureBanner
import com.seldaro.ai.ui.screens.training.TrainingEnvironment
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.TrainingHost
import com.seldaro.ai.viewmodel.TrainingWizardViewModel
import com.seldaro.ai.viewmodel.WizardIssues
import com.seldaro.ai.viewmodel.WizardStep

/**
 * The step-by-step **training wizard**. The wizard logic lives in
 * [TrainingWizardViewModel]; this file only renders the current [WizardStep]
 * at the current width.
 *
 * The layout keys off [BoxWithConstraints] width: at 760dp and wider a
 * clickable step rail sits to the left of the step card; narrower, the card
 * shows the step number and title as a heading instead. The footer holds
 * Back, the gate's reason string and Next.
 */
@Composable
fun TrainingWizard(
    vm: TrainingWizardViewModel,
    env: TrainingEnvironment,
    hosts: List<TrainingHost>,
    onClose: () -> Unit,
    onStarted: (TrainingHost, StartResult) -> Unit,
    onAddTarget: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // collectAsState without an initial value reads a StateFlow, so each emission recomposes the
    // whole screen and every section below reads the same snapshot.
    val state by vm.state.collectAsState()

    // Hands a successful start to the host whenever the ViewModel reports one.
    LaunchedEffect(state.started) {
        // The effect is keyed on state.started, so it reruns only when that value changes; later
        // recompositions with the same result do not call onStarted again, and a null result calls
        // nothing.
        val result = state.started
        if (result != null) onStarted(state.host, result)
    }

    val issues = state.issues

    BoxWithConstraints(
        modifier
            .fillMaxSize()
            .testTag("ai.training.wizard"),
    ) {
        // The comparison is inclusive: an 800dp or exactly 760dp window gets the rail, while a
        // 600dp window gets the in-card heading instead.
        val wide = maxWidth >= 760.dp
        Column(
            Modifier.fillMaxSize().padding(AiSpacing.xl),
            verticalArrangement = Arrangement.Top,
        ) {
            PageHeader(
                title = "New training run",
                subtitle = "Trains on ${env.label(state.host)} · " +
                    "step ${state.step.number} of 7" +
                    " — ${state.step.title}",
                actions = {
                    GhostButton(
                        text = "Close",
                        onClick = onClose,
                        modifier = Modifier.testTag("ai.training.wizard.close"),
                        icon = Icons.Default.Close,
                    )
                },
            )
            // Informational notice and, outside Review, the last failure;
            // both are dismissed through the ViewModel.
            state.notice?.let { notice ->
                ErrorBanner(notice, onDismiss = vm::dismissMessages, status = AiStatus.Info)
            }
            // Review receives the same state object, so this banner is skipped there and any
            // failure shown on Review has to come from StepReview itself.
            if (state.step != WizardStep.REVIEW) {
                state.error?.let {
                    FailureBanner(it, onDismiss = vm::dismissMessages)
                }
            }

            // Body: step rail (wide) + current step card.
            Row(
                Modifier.weight(1f).fillMaxWidth().padding(top = AiSpacing.md),
            ) {
                if (wide) {
                    Column(
                        Modifier.width(210.dp).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(AiSpacing.md),
                    ) {
                        // Entries are iterated in declaration order, so the rail order follows the
                        // enum order rather than step.number.
                        WizardStep.entries.forEach { step ->
                            val severity = WizardIssues.worst(step, issues)
                            // The worst severity among the issues for this step picks the suffix.
                            // For example, ERROR turns "Dataset" into "Dataset · fix", and WARNING
                            // gives "Dataset · check". Any other severity, or none, leaves the
                            // title unchanged.
                            val title = step.title + when (severity) {
                                IssueSeverity.ERROR -> " · fix"
                                IssueSeverity.WARNING -> " · check"
                                else -> ""
                            }
                            StepIndicator(
                                number = step.number,
                                text = title,
                                isDone = step.ordinal < state.step.ordinal,
                                isCurrent = step == state.step,
                                modifier = Modifier
                                    .testTag("ai.training.wizard.step." + step.number)
                                    .clickable { vm.goTo(step) },
                            )
                        }
                    }
                    // The gap exists only when the rail does, so on narrow widths the card starts
                    // at the left padding.
                    Spacer(Modifier.width(AiSpacing.xl))
                }
                Column(
                    Modifier.weight(1f).fillMaxSize().verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(AiSpacing.md),
                ) {
                    // Narrow layouts have no rail, so this heading is the only in-body place where
                    // the step number and title appear.
                    if (!wide) {
                        Text(
                            text = "${state.step.number}. ${state.step.title}",
                            style = AiTheme.type.heading,
                            color = AiTheme.colors.textPrimary,
                        )
                    }
                    // Each branch receives only the inputs its step uses; env, hosts and
                    // onAddTarget are passed through unchanged.
                    when (state.step) {
                        // File picking is offered only when there is a file system and the
                        // platform can pick a local directory. Dropping depends only on the
                        // platform flag, so a drop can be allowed even while picking is not.
                        WizardStep.OPEN_SPEC -> StepOpenSpec(
                            state = state,
                            vm = vm,
                            canPickFiles = env.fileSystem != null &&
                                env.platform.canPickLocalDirectory,
                            canDrop = env.platform.hasExternalFileDrop,
                        )
                        WizardStep.WHERE -> StepTarget(state, vm, env, hosts, onAddTarget)
                        WizardStep.BASE_MODEL -> StepBaseModel(state, vm, env)
                        WizardStep.DATASET -> StepDataset(state, vm, env)
                        WizardStep.METHOD -> StepMethod(state, vm)
                        WizardStep.SETTINGS -> StepSettings(state, vm)
                        WizardStep.OUTPUT -> StepOutput(state, vm)
                        WizardStep.REVIEW -> StepReview(state, vm, env)
                    }
                }
            }

            // Footer: Back + why-disabled reason + Next.
            HorizontalDivider(
                Modifier.padding(vertical = AiSpacing.sm),
                color = AiTheme.colors.borderSubtle,
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The first step has no previous step, so Back is disabled there rather than
                // hidden, which keeps the footer layout stable.
                GhostButton(
                    text = "Back",
                    onClick = vm::back,
                    enabled = state.step.previous != null,
                    icon = Icons.AutoMirrored.Filled.ArrowBack,
                    modifier = Modifier.testTag("ai.training.wizard.back"),
                )
                // A null reason becomes empty text, but the weighted Text still fills the middle,
                // so Next stays pinned to the right edge whether or not a reason is shown.
                Text(
                    text = state.gate.reason ?: "",
                    color = AiTheme.colors.textSecondary,
                    style = AiTheme.type.caption,
                    modifier = Modifier.weight(1f)
                        .testTag("ai.training.wizard.gateReason"),
                )
                // On Review the footer holds only Back and the reason text. Elsewhere, Next is
                // enabled exactly when the gate is open, and the reason beside it explains a
                // closed gate.
                if (state.step != WizardStep.REVIEW) {
                    // On Open Spec the forward button builds a new spec.
                    PrimaryButton(
                        text = if (state.step == WizardStep.OPEN_SPEC) {
                            "Build a new spec"
                        } else {
                            "Next"
                        },
                        onClick = vm::next,
                        enabled = state.gate.open,
                        icon = Icons.AutoMirrored.Filled.ArrowForward,
                        modifier = Modifier.testTag("ai.training.wizard.next"),
                    )
                }
            }
        }
    }
}
