/*
 * Renders the store agent screen: signed-out or forbidden users see a gate panel, and everyone
 * else gets five tabs that each collect CommerceAgentService.state and call the service's methods,
 * mostly from coroutines. The service's published state is the shared source of truth. Local
 * remembered state holds only in-flight flags, error text, unsaved policy edits and which dialog
 * is open, so redrawing after a service call needs no data passed between tabs. The Overview tab
 * chooses between a three-step activation flow (activate, preview, turn on) and a value dashboard.
 * Policy edits a local copy of the saved policy and can preview the saved one by backward replay
 * or forward what-if, while Activity and Triggers list records with revert, toggle and test-fire
 * actions. Money moves through the code as Long minor units (hundredths), and the helpers near the
 * end convert it to and from typed major-unit text.
 */
package com.seldaro.ai.ui.screens
import androidx.compose.material3.CircularProgressIndicator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.commerce.CommerceAccess
import com.seldaro.ai.commerce.CommerceAgentService
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.theme.AiSpacing
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.seldaro.ai.commerce.shouldShowActivationOnboarding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.Icon
import androidx.compose.runtime.remember
import com.seldaro.ai.commerce.ActivationStep
import com.seldaro.ai.commerce.ProvisionResult
import com.seldaro.ai.commerce.resolveActivationStep
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.theme.AiTheme
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.filled.Lock
import androidx.compose.runtime.MutableState
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.PrimaryButton
import kotlinx.coroutines.CoroutineScope
import com.seldaro.ai.commerce.ForwardWhatIfResult
import androidx.compose.material.icons.filled.Science
import com.seldaro.ai.commerce.formatMinor
import com.seldaro.ai.ui.components.LoadingState
import androidx.compose.material.icons.filled.PlayArrow
import com.seldaro.ai.commerce.AgentTrigger
import androidx.compose.material.icons.filled.CheckCircle
import com.seldaro.ai.ui.components.CopyableField
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.StatusPill
import kotlin.collections.take
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.filled.Insights
import com.seldaro.ai.commerce.CommerceAgentSummary
import com.seldaro.ai.commerce.buildSummaryDisplay
import com.seldaro.ai.ui.components.KeyValueRow
import com.seldaro.ai.ui.components.MetricStat
import androidx.compose.foundation.layout.fillMaxWidth
import com.seldaro.ai.commerce.SummaryActionBucket
import androidx.compose.material3.OutlinedTextField
import com.seldaro.ai.commerce.AgentActionRequest
import com.seldaro.ai.ui.components.DangerButton
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import com.seldaro.ai.commerce.AgentActionRecord
import com.seldaro.ai.ui.components.EmptyStateView
import com.seldaro.ai.ui.components.SecondaryButton
import androidx.compose.ui.text.style.TextOverflow
import com.seldaro.ai.ui.components.AiButtonSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Switch
import com.seldaro.ai.commerce.CommerceAgentPolicy
import com.seldaro.ai.commerce.PolicyReplayResult
import com.seldaro.ai.commerce.ReplayDecision
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.ui.text.font.FontWeight
import kotlin.Result
import kotlin.Unit

/**
 * The tab order here is the order the tab row shows, because the row iterates entries and selects
 * by ordinal. The saved tab is stored by entry name, so renaming an entry changes what a saved
 * name restores to.
 */
private enum class StoreTab(val label: String) {
    Overview("Overview"),
    Approvals("Approvals"),
    Activity("Activity"),
    /**
     * Only the label is shown on screen and only the name is saved, so the label can change
     * without affecting restored tabs.
     */
    Policy("Policy & caps"),
    Triggers("Triggers");
}

@Composable
fun StoreAgentScreen(service: CommerceAgentService) {
    // Reading through the delegate always gets the State's current value, including inside the
    // effects below, rather than a copy taken when they were launched.
    val state by service.state.collectAsState()
    val scope = rememberCoroutineScope()
    // The Saver stores the entry's name and restores it with valueOf. That call throws
    // IllegalArgumentException for a name that no entry has, so an entry rename must keep old
    // saved names in mind.
    var tab by rememberSaveable(stateSaver = androidx.compose.runtime.saveable.Saver<StoreTab, String>(
        save = { it.name },
        restore = { StoreTab.valueOf(it) },
    )) { mutableStateOf(StoreTab.Overview) }

    // Runs once each time the screen enters composition. summary() starts only after refreshAll()
    // returns, because both run in sequence in one coroutine.
    LaunchedEffect(Unit) { service.refreshAll(); service.summary() }
    // Poll approvals only while access is granted.
    LaunchedEffect(Unit) {
        // The loop has no exit of its own. It stops only when the effect's coroutine is cancelled
        // as the screen leaves composition, and the cancellation takes effect at the delay.
        while (true) {
            delay(20_000)
            // The access check reads the delegate on every pass, so signing out mid-session stops
            // approval refreshes at the next 20-second tick without restarting the effect.
            if (state.access == CommerceAccess.Granted) service.refreshApprovals()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(AiSpacing.xl),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The Refresh action repeats the initial load order: first refreshAll, then summary.
        PageHeader(
            title = "Store Agent",
            subtitle = "Activate your agent, watch the value it returns, and keep the caps — before and after it acts",
            actions = { GhostButton("Refresh", onClick = { scope.launch { service.refreshAll(); service.summary() } }) },
        )

        // SignedOut and Forbidden share one gate panel. Every other access value, Granted
        // included, gets the tabs.
        when (state.access) {
            CommerceAccess.SignedOut, CommerceAccess.Forbidden -> {
                StoreGatePanel(
                    signedOut = state.access == CommerceAccess.SignedOut,
                    onRetry = { scope.launch { service.refreshAll() } },
                )
            }
            else -> {
                // Passing tab.ordinal as the index works because StoreTab.entries yields entries
                // in declaration order, the same order the tabs are emitted below.
                PrimaryTabRow(selectedTabIndex = tab.ordinal) {
                    StoreTab.entries.forEach { t ->
                        Tab(
                            selected = tab == t,
                            onClick = { tab = t },
                            modifier = Modifier.heightIn(min = 44.dp),
                            text = {
                                Text(
                                    if (t == StoreTab.Approvals && state.pendingApprovals.isNotEmpty()) "${t.label} (${state.pendingApprovals.size})" else t.label,
                                )
                            },
                        )
                    }
                }
                Spacer(Modifier.height(AiSpacing.lg))
                // The when has no else, so it must cover every StoreTab entry. A new entry needs
                // its own branch here.
                when (tab) {
                    StoreTab.Overview -> OverviewTab(service)
                    StoreTab.Approvals -> ApprovalsTab(service, scope)
                    StoreTab.Activity -> ActivityTab(service)
                    StoreTab.Policy -> PolicyTab(service)
                    StoreTab.Triggers -> TriggersTab(service)
                }
            }
        }
    }
}

@Composable
private fun OverviewTab(service: CommerceAgentService) {
    val state by service.state.collectAsState()
    // The branch follows state.isAgentOn through shouldShowActivationOnboarding. When the service
    // updates that flag, the tab swaps between onboarding and the dashboard without any local
    // bookkeeping.
    if (shouldShowActivationOnboarding(state.isAgentOn)) {
        ActivationOnboarding(service = service)
    } else {
        ValueDashboard(service = service)
    }
}

/** First-run activation: starts at Activate, then resolveActivationStep routes through
 * Preview → TurnOn → Done from the agent state and the locally chosen step. */
@Composable
private fun ActivationOnboarding(service: CommerceAgentService) {
    val state by service.state.collectAsState()
    // The local step starts at Activate, and only the step callbacks below move it forward. It
    // uses plain remember, so it resets whenever the Overview tab leaves composition, for example
    // on a tab switch.
    var step by remember { mutableStateOf(ActivationStep.Activate) }
    // Routing from the agent state combined with the locally chosen step.
    val resolved = resolveActivationStep(state.isProvisioned, state.isAgentOn, step)
    // Keeps this session's ProvisionResult so later steps can show the one-time key and use the
    // suggested trigger. If the agent was provisioned elsewhere, this stays null and those steps
    // fall back.
    var result by remember { mutableStateOf<ProvisionResult?>(null) }
    val scope = rememberCoroutineScope()

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.lg),
    ) {
        PanelCard(contentPadding = PaddingValues(AiSpacing.xl)) {
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                    Icon(Icons.Filled.Store, null, Modifier.size(20.dp), tint = AiTheme.colors.accent)
                    Text("Put your store agent to work", style = AiTheme.type.title, color = AiTheme.colors.textPrimary)
                }
                Text(
                    "Three steps. Your agent starts read-only and safe — it can never move money until you set the limits and turn it on. You'll preview exactly what it would do on your real store before anything happens.",
                    style = AiTheme.type.body, color = AiTheme.colors.textSecondary,
                )
                // The rail receives the resolved step, not the local one, so it matches what the
                // panel below actually renders.
                StepRail(resolved)
            }
        }
        when (resolved) {
            // After a successful activation the result is stored before the step moves to Preview.
            // The card and trigger suggestion then have their data on the next composition.
            // resolveActivationStep still decides which step is shown.
            ActivationStep.Activate -> ActivateStep(service, scope) { result = it; step = ActivationStep.Preview }
            ActivationStep.Preview -> PreviewStep(service, result) { step = ActivationStep.TurnOn }
            // TurnOn gets the provision result only to pick the suggested trigger. It does not
            // advance the local step.
            ActivationStep.TurnOn -> TurnOnStep(service, result)
            // Done: nothing to render here.
            ActivationStep.Done -> {}
        }
        // Bottom spacing so the last panel clears the end of the scrolling column.
        Spacer(Modifier.height(AiSpacing.xl))
    }
}

// Content of the activate step's panel: the lock heading, the explanation,
// the error banner and the activate button.
@Composable
private fun ActivateStepContent(
    panelScope: ColumnScope,
    scope: CoroutineScope,
    service: CommerceAgentService,
    onActivated: (Boolean) -> Unit,
    errorState: MutableState<String?>,
    activatingState: MutableState<Boolean>,
) {
    // The error and in-flight flags live in MutableState objects owned by the caller. Delegating
    // to them lets this body read and write them like plain vars while the caller keeps their
    // values across recompositions.
    var error by errorState
    var activating by activatingState
    // run makes the panel's ColumnScope the receiver, so ColumnScope-only modifiers would be
    // available inside this block.
    panelScope.run {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            ) {
                Icon(
                    imageVector = Icons.Default.Lock,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = AiTheme.colors.accent,
                )
                Text(
                    "Step 1 · Activate, safely",
                    style = AiTheme.type.heading,
                    color = AiTheme.colors.textPrimary,
                )
            }
            Text(
                "We'll create a scoped key for your agent and a starter policy that's OFF by " +
                    "default. The agent gets read access plus the ability to work the order " +
                    "queue — and nothing more. It cannot refund, reprice, or issue coupons " +
                    "until you explicitly allow it.",
                style = AiTheme.type.body,
                color = AiTheme.colors.textSecondary,
            )
            PanelCard(contentPadding = PaddingValues(AiSpacing.md)) {
                Text("Propose, never execute", style = AiTheme.type.bodyStrong, color = AiTheme.colors.textPrimary)
                Spacer(Modifier.height(2.dp))
                Text(
                    "It drafts, prioritizes and flags orders. Handoffs, refunds and status " +
                        "changes stay behind your key.",
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textSecondary,
                )
            }
            // The banner appears only while error is non-null, and dismissing it clears the shared
            // error state.
            error?.let { ErrorBanner(it, onDismiss = { error = null }, status = AiStatus.Danger) }

            PrimaryButton(
                "Activate my agent",
                onClick = {
                    activating = true
                    error = null
                    scope.launch {
                        // getOrThrow turns a failed Result into an exception, so a failure in
                        // either form is handled in one catch.
                        try {
                            service.provisionAgent().getOrThrow()
                            // Reached only when provisionAgent() succeeds without throwing; the caller is
                            // never told false from here.
                            onActivated(true)
                        } catch (e: Exception) {
                            // The message can be null. In that case error stays null and no banner
                            // appears even though activation failed.
                            error = e.message
                        } finally {
                            // The finally block clears the flag after both outcomes, so the button
                            // is re-enabled whether provisioning succeeded or threw.
                            activating = false
                        }
                    }
                },
                enabled = !activating,
                loading = activating,
            )
        }
    }
}

// The preview step: runs the forward what-if request and shows its result before the user continues.
@Composable
private fun PreviewStep(
    service: CommerceAgentService,
    result: ProvisionResult?,
    onContinue: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Each of these four states is remembered for the life of this step. Leaving the step drops
    // the preview, and re-entering runs the request again.
    val preview: MutableState<ForwardWhatIfResult?> = remember { mutableStateOf(null) }
    val previewError = remember { mutableStateOf<String?>(null) }
    val previewLoading = remember { mutableStateOf(false) }
    // Set only after a request has finished. It separates "not started yet" from "finished but
    // produced nothing" in the when below.
    val previewRan = remember { mutableStateOf(false) }

    // Keyed on Unit, so the preview request runs once when the step first composes, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        previewLoading.value = true
        // previewForwardWhatIf returns a Result. Success clears any earlier error, and failure
        // clears any earlier preview, so the two never show together.
        service.previewForwardWhatIf()
            .onSuccess { previewResult ->
                preview.value = previewResult
                previewError.value = null
            }
            .onFailure { failure ->
                preview.value = null
                // Falls back to fixed text when the failure carries no message. This keeps
                // previewError non-null, so the error branch below is chosen.
                previewError.value = failure.message ?: "Could not build the preview"
            }
        // Loading is cleared before previewRan is set. The when then goes straight from the
        // spinner to the error, preview or empty branch.
        previewLoading.value = false
        previewRan.value = true
    }

    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.lg)) {
        // The key card appears only when this session ran activation. Its own check also hides it
        // when the key is blank.
        if (result != null) OneTimeKeyCard(result)

        PanelCard(contentPadding = PaddingValues(AiSpacing.lg)) {
            // Branch order sets priority: loading first, then an error, then a preview, then a
            // finished run with neither. The else covers the first frame, before the effect has
            // set the loading flag.
            when {
                previewLoading.value -> LoadingBlock(label = "Building the forward what-if preview…")

                previewError.value != null -> Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
                    ErrorBlock()
                    // Retry repeats the initial request exactly, including setting previewRan, so
                    // a later empty outcome reaches the "No preview available" branch.
                    SecondaryButton(
                        text = "Retry preview",
                        onClick = {
                            scope.launch {
                                previewLoading.value = true
                                service.previewForwardWhatIf()
                                    .onSuccess { previewResult ->
                                        preview.value = previewResult
                                        previewError.value = null
                                    }
                                    .onFailure { failure ->
                                        preview.value = null
                                        previewError.value = failure.message ?: "Could not build the preview"
                                    }
                                previewLoading.value = false
                                previewRan.value = true
                            }
                        },
                    )
                }

                preview.value != null -> Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
                    // This branch is reached only when preview.value is non-null, so the card's
                    // null guard never triggers here.
                    PreviewDiffCard(preview.value)
                }

                // Reached when a run finished but left both the preview and the error null.
                previewRan.value -> com.seldaro.ai.ui.components.EmptyState(
                    title = "No preview available",
                    description = "Could not load a preview right now. You can retry the preview, or continue to box setup.",
                )

                else -> LoadingBlock(label = "Preparing the preview…")
            }
        }

        // Continue is disabled only while a request is in flight. After an error or an empty
        // preview the user can still move on to the next step.
        PrimaryButton(
            text = "Looks good — continue",
            onClick = onContinue,
            enabled = !previewLoading.value,
        )
    }
}

/** The activation flow's dry-run step (forward what-if). */
@Composable
private fun PreviewStep(
    service: CommerceAgentService,
) {
    val scope = rememberCoroutineScope()
    var result by remember { mutableStateOf<ForwardWhatIfResult?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    // Set once the first preview run has finished; the totals only show after that.
    var ready by remember { mutableStateOf(false) }

    // Runs the preview once on entering the step.
    LaunchedEffect(Unit) {
        // The error is cleared before the request so a stale message cannot sit beside a new
        // result.
        loading = true
        error = null
        // Only the matching branch updates state. A failure leaves any earlier result in place,
        // and a success leaves the error as already cleared above.
        service.previewForwardWhatIf()
            .onSuccess { result = it }
            .onFailure { error = it.message ?: "Couldn't generate the preview." }
        loading = false
        // Marks the first run finished. The totals branch below requires this flag as well as a
        // non-null result.
        ready = true
    }

    PanelCard(contentPadding = PaddingValues(AiSpacing.lg)) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Default.Science,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = AiTheme.colors.accent,
                )
                Text(
                    "Step 2 · See what it would do",
                    style = AiTheme.type.heading,
                    color = AiTheme.colors.textPrimary,
                )
            }
            Text(
                "A dry run on your REAL store — no agent runs and no money moves. We read your current " +
                    "returns and show the refund your agent would propose on each, and whether your " +
                    "starter policy would handle it automatically or hold it for you.",
                style = AiTheme.type.caption,
                color = AiTheme.colors.textSecondary,
            )

            // Copying the delegated result into a local val lets the smart cast to non-null hold
            // inside the branch below.
            val preview = result
            when {
                // While loading, the spinner hides both the error and any earlier totals.
                loading -> LoadingState(label = "Looking at your recent orders…")
                error != null -> ErrorBanner(
                    error!!,
                    status = AiStatus.Warning,
                    onRetry = {
                        scope.launch {
                            // Retry clears the error and runs the request again. It does not touch
                            // ready, which the first run has already set.
                            loading = true
                            error = null
                            service.previewForwardWhatIf()
                                .onSuccess { result = it }
                                .onFailure { error = it.message ?: "Couldn't generate the preview." }
                            loading = false
                        }
                    },
                )
                // The sentence and totals appear only after the first run has finished and
                // produced a result.
                ready && preview != null -> {
                    val auto = preview.autoCount
                    val held = preview.needsApprovalCount
                    // Builds the summary line from the counts. With auto 1 and held 2 it reads
                    // "…handled 1 refund and flagged 2 for you — and moved <amount>". With auto 3
                    // it switches to "refunds".
                    val sentence = buildString {
                        append("Based on your recent orders, your agent would have handled ")
                        append(auto)
                        append(if (auto == 1) " refund and flagged " else " refunds and flagged ")
                        append(held)
                        append(" for you")
                        append(" — and moved ")
                        append(formatMinor(preview.autoMovedMinor))
                        // Only the ending depends on the amount. Exactly 0 minor units gives
                        // "without asking.", and any other amount gives "automatically within your
                        // limits."
                        if (preview.autoMovedMinor == 0L) append(" without asking.")
                        else append(" automatically within your limits.")
                    }
                    Text(sentence, style = AiTheme.type.bodyStrong, color = AiTheme.colors.textPrimary)
                    DecisionTotals(
                        autoCount = preview.autoCount,
                        needsApprovalCount = preview.needsApprovalCount,
                        blockedCount = preview.blockedCount,
                        autoMovedMinor = preview.autoMovedMinor,
                        needsApprovalMinor = preview.needsApprovalMinor,
                    )
                    // An empty row list still shows the zero totals above. The hint adds how many
                    // returns were scanned so an empty result reads as expected rather than
                    // broken.
                    if (preview.rows.isEmpty()) {
                        HintText(
                            "No refund-eligible returns right now (scanned ${preview.returnsScanned}). " +
                                "That's fine — your agent will start the moment you turn on a trigger.",
                        )
                    }
                }
                else -> HintText("Building your preview…")
            }
        }
    }
}

/** The activation flow's one-click turn-on of a sensible default trigger. */
@Composable
private fun TurnOnStep(
    service: CommerceAgentService,
    provisioned: ProvisionResult?,
) {
    val state by service.state.collectAsState()
    val scope = rememberCoroutineScope()
    var working by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    // Resolve the trigger to toggle: the one the provision result suggested, else the first
    // available. If none is available the button disables.
    val suggested = provisioned?.suggestedTrigger?.event
    // Prefers the trigger whose event matches the suggestion, then the first trigger. If
    // provisioned is null the suggestion is null, no event string equals it, and the first trigger
    // is chosen. An empty trigger list leaves target null.
    val target = state.triggers.firstOrNull { it.event == suggested }
        ?: state.triggers.firstOrNull()

    PanelCard(contentPadding = PaddingValues(AiSpacing.lg)) {
        Text(
            "Step 3 · Turn it on",
            style = AiTheme.type.heading,
            color = AiTheme.colors.textPrimary,
        )
        Text(
            "Flip on a sensible default — when a refund needs approval, notify you — with the same " +
                "one write the full page uses. You can change or turn it off any time on the agent " +
                "page.",
            style = AiTheme.type.caption,
            color = AiTheme.colors.textSecondary,
        )
        PrimaryButton(
            text = when {
                // Label priority: the in-flight text wins over the missing-trigger text, which
                // wins over naming the target event.
                working -> "Turning it on…"
                target == null -> "No trigger available"
                else -> "Turn on “${target.event}”"
            },
            onClick = {
                val t = target ?: return@PrimaryButton
                scope.launch {
                    // Clears the previous outcome message so it cannot stay beside the new
                    // attempt.
                    working = true; message = null
                    // Success names the event in the message. Failure shows the error message, or
                    // a fixed pointer to the agent page when the error has none. Either way the
                    // text appears below the button.
                    service.setTriggerEnabled(t.id, true)
                        .onSuccess { message = "Your agent is on for “${t.event}”." }
                        .onFailure { message = it.message ?: "Couldn't turn it on — try the agent page." }
                    // Runs after both outcomes, so the button is enabled again whether the write
                    // succeeded or failed.
                    working = false
                }
            },
            enabled = target != null && !working,
        )
        message?.let {
            Text(
                it,
                style = AiTheme.type.caption,
                color = AiTheme.colors.textSecondary,
            )
        }
    }
}

// Composable content of the "Turn on" step: the heading, the explanation, the starter trigger
// details, the error banner and the enable button.
@Composable
private fun ColumnScope.TurnOnStepContent(
    trigger: AgentTrigger?,
    scope: CoroutineScope,
    service: CommerceAgentService,
    errorState: MutableState<String?>,
    runningState: MutableState<Boolean>,
) {
    // The caller supplies the trigger and owns the error and running states, so this body keeps no
    // state of its own.
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            Icon(Icons.Default.PlayArrow, null, tint = AiTheme.colors.accent, modifier = Modifier.size(16.dp))
            Text("Step 3 · Turn it on", color = AiTheme.colors.textPrimary, style = AiTheme.type.heading)
        }
        // With no trigger there is only an explanation and no button, since nothing could be
        // enabled.
        if (trigger == null) {
            Text(
                "We couldn't find a starter trigger to enable. Open the Triggers tab to configure one — your agent stays off until a trigger is enabled.",
                color = AiTheme.colors.textSecondary, style = AiTheme.type.body,
            )
        } else {
            Text(
                "Enable the starter trigger and your agent begins working — within the limits you'll set in Policy. You can pause it anytime from Triggers, and every action lands in Activity where you can revert what's reversible.",
                color = AiTheme.colors.textSecondary, style = AiTheme.type.body,
            )
            PanelCard(contentPadding = PaddingValues(AiSpacing.md)) {
                Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                    Text(eventTitle(trigger.event), color = AiTheme.colors.textPrimary, style = AiTheme.type.bodyStrong)
                    // The agent line is skipped for a blank agentId instead of showing "Runs" with
                    // nothing after it.
                    if (trigger.agentId.isNotBlank()) {
                        Text("Runs ${trigger.agentId}", color = AiTheme.colors.textTertiary, style = AiTheme.type.caption)
                    }
                }
            }
            // The banner appears only while the caller-owned error state holds text, and
            // dismissing it clears that state.
            errorState.value?.let {
                ErrorBanner(message = it, onDismiss = { errorState.value = null }, status = AiStatus.Danger)
            }
            PrimaryButton(
                text = "Turn on my agent",
                onClick = {
                    runningState.value = true
                    errorState.value = null
                    scope.launch {
                        // runCatching with getOrThrow sends a failed Result and any thrown
                        // exception through the same fold. Both branches clear the running flag.
                        // Success shows no message of its own.
                        runCatching {
                            val id = trigger.id
                            service.setTriggerEnabled(id, true).getOrThrow()
                        }.fold(
                            onSuccess = { runningState.value = false },
                            onFailure = { t -> errorState.value = (t.message ?: "The agent could not be turned on."); runningState.value = false },
                        )
                    }
                },
                enabled = !runningState.value,
                loading = runningState.value,
            )
        }
    }
}

// Shows a newly provisioned agent's key once, together with the scopes it was granted.
@Composable
private fun OneTimeKeyCard(result: ProvisionResult) {
    // A blank key means there is nothing to reveal, so the whole card is skipped.
    if (result.agentApiKey.isBlank()) return
    PanelCard(contentPadding = PaddingValues(AiSpacing.lg)) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                Icon(
                    Icons.Default.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = AiTheme.colors.success.fg,
                )
                Text("Agent activated", color = AiTheme.colors.textPrimary, style = AiTheme.type.heading)
            }
            Text(
                "Here's your agent's key. It's shown ONCE — copy it now if you need it elsewhere. It carries only the conservative scopes above, never money-write.",
                color = AiTheme.colors.textSecondary,
                style = AiTheme.type.caption,
            )
            // The key is shown masked. Copying it goes through the field component rather than by
            // reading it off the screen.
            CopyableField(
                value = result.agentApiKey,
                label = "Agent API key (shown once)",
                masked = true,
            )
            if (result.scopesGranted.isNotEmpty()) {
                SectionLabel("Scopes granted")
                Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs), verticalAlignment = Alignment.Top) {
                    // Shows at most the first six scopes in a single row. Any further scopes are
                    // granted but not listed here.
                    result.scopesGranted.take(6).forEach { s ->
                        StatusPill(s, AiStatus.Info)
                    }
                }
            }
        }
    }
}

@Composable
private fun ValueDashboardBody(summary: CommerceAgentSummary) {
    // Keyed on summary, so buildSummaryDisplay runs again only when a summary is passed that is
    // not equal to the previous one, not on every recomposition.
    val display = remember(summary) { buildSummaryDisplay(summary) }

    // Hero value panel for the selected window.
    PanelCard(contentPadding = PaddingValues(AiSpacing.xl)) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.lg)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            ) {
                Icon(Icons.Default.Insights, null, Modifier.size(18.dp), tint = AiTheme.colors.accent)
                // The heading uses the window word. A "30d" summary reads "This month at a
                // glance", and any unrecognised window reads "This week…".
                Text(
                    "This ${windowWord(summary.window)} at a glance",
                    style = AiTheme.type.title,
                    color = AiTheme.colors.textPrimary,
                    modifier = Modifier.weight(1f),
                )

                // Trend pill: success when the trend is up, neutral otherwise.
                display.trendLabel?.let {
                    // The pill appears only when the display has a trend label. It is green when
                    // the trend is up and neutral otherwise.
                    StatusPill(it, if (display.trendIsUp) AiStatus.Success else AiStatus.Neutral)
                }
            }

            // Hero sentence built from the summary display.
            Text(
                display.heroSentence,
                style = AiTheme.type.body,
                color = AiTheme.colors.textSecondary,
            )

            // display.isEmpty hides every number. The hero sentence above still shows, while this
            // hint replaces the metrics, the note and the split.
            if (display.isEmpty) {
                // Empty state — no numbers shown.
                HintText(
                    "Nothing yet — your agent will start working once you turn on a trigger. " +
                        "When it does, you'll see orders handled, money under management, and what's waiting for you here."
                )
            } else {
                // The impact numbers.
                Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.lg)) {
                    // The four stats share the row equally by weight.
                    MetricStat(
                        label = "Orders handled",
                        value = summary.ordersHandled.toString(),
                        modifier = Modifier.weight(1f),
                    )
                    MetricStat(
                        label = "Hours saved",
                        value = display.estHoursSavedLabel,
                        modifier = Modifier.weight(1f),
                    )
                    MetricStat(
                        label = "Under management",
                        value = formatMinor(display.autoMovedMinor),
                        modifier = Modifier.weight(1f),
                    )
                    MetricStat(
                        label = "Waiting for you",
                        value = summary.actionsPending.toString(),
                        modifier = Modifier.weight(1f),
                    )
                }
                // The hours-saved estimate is labelled as one.
                Text(
                    "Hours saved is an estimate (~) based on typical handling time per action — a guide, not a measured figure.",
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textTertiary,
                )

                // Auto vs approval split.
                KeyValueRow(
                    "Moved automatically (no tap needed)",
                    formatMinor(summary.autoMovedMinor),
                    mono = true,
                )
                KeyValueRow(
                    "Held for your approval",
                    formatMinor(summary.heldForApprovalMinor),
                    mono = true,
                )
            }
        }
    }

    // The activity breakdown follows the same empty rule as the metrics, so an empty summary shows
    // only the hero panel.
    if (!display.isEmpty) {
        // What it did in the selected window.
        SectionLabel("What it did this ${windowWord(summary.window)}")
        PanelCard(contentPadding = PaddingValues(AiSpacing.lg)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.lg),
                verticalAlignment = Alignment.Top,
            ) {
                MetricStat("Executed", summary.actionsExecuted.toString(), Modifier.weight(1f))
                MetricStat("Approved by you", summary.actionsApproved.toString(), Modifier.weight(1f))
                MetricStat("Rejected", summary.actionsRejected.toString(), Modifier.weight(1f))
                MetricStat("Blocked by policy", summary.actionsBlocked.toString(), Modifier.weight(1f))
            }
        }

        // The per-action section is skipped entirely when the summary has no buckets.
        if (summary.byAction.isNotEmpty()) {
            // Action-type rollup for the selected window.
            SectionLabel("By action")
            PanelCard(contentPadding = PaddingValues(AiSpacing.lg)) {
                Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                    for (bucket in summary.byAction) ByActionRow(bucket)
                }
            }
        }
    }
}

// This file holds one section of the store agent screen's source: the value
// dashboard panels, the per-action breakdown row, the window label helpers and
// the store gate panel. Members declared in other sections and used here:
//
// @Composable fun ColumnScope.StoreGatePanelContent(signedOut: Boolean, onRetry: () -> Unit)
// private fun actionTitle(action: String): String
@Composable
private fun ByActionRow(bucket: SummaryActionBucket) {
    // The title takes the remaining width by weight, which keeps the count pill and amount aligned
    // at the right edge.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            actionTitle(bucket.action),
            Modifier.weight(1f),
            color = AiTheme.colors.textPrimary,
            style = AiTheme.type.body,
        )
        // Count followed by a multiplication sign, so a bucket with count 3 shows "3×".
        StatusPill("${bucket.count}\u00d7", AiStatus.Neutral)
        Text(
            formatMinor(bucket.amountMinor),
            color = AiTheme.colors.textSecondary,
            style = AiTheme.type.numeric,
        )
    }
}

/** Human label for a time-window key. */
private fun windowLabel(window: String): String =
    when (window.lowercase()) {
        "24h" -> "Last 24h"
        "30d" -> "Last 30 days"
        else -> "Last 7 days"
    }

/** "day" / "month" / "week" phrasing for a time-window key. */
private fun windowWord(window: String): String =
    when (window.lowercase()) {
        "24h" -> "day"
        "30d" -> "month"
        else -> "week"
    }

@Composable
private fun StoreGatePanel(signedOut: Boolean, onRetry: () -> Unit) {
    PanelCard(contentPadding = PaddingValues(AiSpacing.xl)) {
        // One panel serves both gated states. Only the message changes, and the Retry callback is
        // the same for both.
        Text(
            if (signedOut) "Sign in to manage your store agent." else "Your account has no access to a store agent.",
            style = AiTheme.type.body,
            color = AiTheme.colors.textSecondary,
        )
        SecondaryButton(text = "Retry", onClick = onRetry)
    }
}

// Pieces of the approval confirmation dialog that draw its title, summary and
// note field, the action buttons and the cancel button, plus small state helpers
// they share.
// Members used here but declared in other parts of the file:
//   private fun actionTitle(action: String): String
//   private fun setReasonError(state: MutableState<String?>, s: String?)
@Composable
internal fun ApprovalTitle(decision: ApprovalDecision) {
    // The dialog title depends only on whether the decision approves or rejects.
    Text(
        if (decision.approve) "Approve this action?" else "Reject this action?",
        style = AiTheme.type.title,
    )
}

@Composable
internal fun ApprovalBody(
    decision: ApprovalDecision,
    request: AgentActionRequest,
    note: MutableState<String>,
    reasonError: MutableState<String?>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        // The body text names the action in lower case with its amount. The approve text says the
        // action will be logged, and the reject text says it will be recorded as rejected.
        Text(
            text = if (decision.approve) {
                "The agent will execute ${actionTitle(request.action).lowercase()} for ${formatMinor(request.amountMinor)}. " +
                    "This is logged against your account."
            } else {
                "The agent's ${actionTitle(request.action).lowercase()} of ${formatMinor(request.amountMinor)} will be " +
                    "declined and recorded as rejected."
            },
            style = AiTheme.type.body,
            color = AiTheme.colors.textSecondary,
        )
        // The note is stored in caller-owned state. Its label says optional when approving and
        // "Reason" when rejecting, matching the Reject button's requirement below.
        OutlinedTextField(
            value = note.value,
            onValueChange = { note.value = it },
            label = { Text(if (decision.approve) "Note (optional)" else "Reason") },
            modifier = Modifier.fillMaxWidth(),
        )
        // Shows the error passed back from the caller's onConfirm, directly under the field.
        reasonError.value?.let {
            Text(it, style = AiTheme.type.caption, color = AiTheme.colors.danger.fg)
        }
    }
}

/**
 * Reads the note at call time, so the confirm lambda always sees the latest typed text.
 */
private fun noteText(state: MutableState<String>): String = state.value

/**
 * Writes through to the caller-owned error state. A null clears it.
 */
private fun setReasonError(state: MutableState<String?>, s: String?) { state.value = s }

@Composable
internal fun ApprovalActions(
    decision: ApprovalDecision,
    onConfirm: (String, (String?) -> Unit) -> Unit,
    submitting: MutableState<Boolean>,
    reasonError: MutableState<String?>,
    note: MutableState<String>,
) {
    // The confirm lambda is cached per onConfirm instance. It captures the MutableState objects
    // rather than their values, so it still reads the current note and updates the current flags
    // after recompositions.
    val confirm = remember(onConfirm) {
        {
            submitting.value = true
            reasonError.value = null
            // Callback contract: onConfirm receives the note text and a completion function.
            // Calling that function ends the in-flight state and sets the error to its argument,
            // so passing null clears the error.
            onConfirm(noteText(note)) { error: String? ->
                submitting.value = false
                setReasonError(reasonError, error)
            }
        }
    }
    val inFlight = submitting.value
    // Approve needs no note, so only an in-flight request disables it.
    if (decision.approve) {
        PrimaryButton(
            "Approve",
            onClick = confirm,
            loading = inFlight,
            enabled = !inFlight,
        )
    } else {
        // Reject also needs a non-blank note. A note of only spaces keeps it disabled.
        DangerButton(
            "Reject",
            onClick = confirm,
            loading = inFlight,
            enabled = !inFlight && noteText(note).isNotBlank(),
        )
    }
}

/**
 * Runs onClick only while no submission is in flight.
 */
private fun invokeIfIdle(onClick: () -> Unit, submitting: MutableState<Boolean>) {
    if (!submitting.value) onClick()
}

@Composable
internal fun CancelButton(
    onCancel: () -> Unit,
    submitting: MutableState<Boolean>,
) {
    // Cancel is disabled during a submission so the dialog cannot be closed while the outcome is
    // still pending.
    GhostButton("Cancel", onClick = onCancel, enabled = !submitting.value)
}

// The activity tab of the store agent screen: lists the agent's money actions,
// offers to load more, and lets a recorded action be reverted.
@Composable
private fun ActivityTab(service: CommerceAgentService) {
    val uiState by service.state.collectAsState()
    val scope = rememberCoroutineScope()
    // A non-null record opens the revert dialog for that record. Setting it back to null closes
    // the dialog.
    var confirmRevert by remember { mutableStateOf<AgentActionRecord?>(null) }
    var revertError by remember { mutableStateOf<String?>(null) }
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.Start
    ) {
        // Revert failures also appear in this tab-level banner, so the message stays visible after
        // the dialog is cancelled.
        revertError?.let {
            ErrorBanner(it, onDismiss = { revertError = null }, status = AiStatus.Warning)
            Spacer(Modifier.height(AiSpacing.md))
        }

        when {
            // The spinner shows only when nothing is loaded yet. Loading a further page keeps the
            // existing list on screen and shows progress on the Load more button instead.
            uiState.loadingActivity && uiState.activity.isEmpty() -> LoadingState(label = "Loading activity…")
            uiState.activity.isEmpty() -> EmptyStateView(
                title = "No agent activity yet",
                description = "Every money action the agent takes — auto-approved, approved by you, rejected, or blocked by policy — is recorded here with its amount and outcome.",
                icon = Icons.Default.CheckCircle,
            )
            else -> {
                // The count is the number of records loaded so far, not the total in the ledger.
                SectionLabel("Action ledger (${uiState.activity.size})")
                Spacer(Modifier.height(AiSpacing.sm))
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)
                ) {
                    // Keying rows by id keeps each card's identity when a later page is appended.
                    // Only reversible records get a revert action; the others show why not.
                    items(uiState.activity, key = { it.id }) { record ->
                        ActivityRow(record = record, onRevert = { confirmRevert = record })
                    }
                    // A null cursor means no further page, so the Load more row is left out.
                    if (uiState.activityCursor != null) {
                        item {
                            Box(Modifier.fillMaxWidth().padding(AiSpacing.md), contentAlignment = Alignment.Center) {
                                SecondaryButton(
                                    "Load more",
                                    onClick = { scope.launch { service.loadMoreActivity() } },
                                    loading = uiState.loadingActivity
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog is drawn outside the Column, but it is shown only while a record is pending
    // confirmation.
    confirmRevert?.let { record ->
        RevertConfirmDialog(
            record,
            { confirmRevert = null }
        ) { onError ->
            scope.launch {
                // The dialog closes only on success.
                val err = service.revert(record.id).exceptionOrNull()?.let { it.message ?: "Revert failed" }
                // Success closes the dialog. Failure keeps it open, shows the message inside it
                // through onError, and also sets the tab banner.
                if (err == null) {
                    confirmRevert = null
                } else {
                    revertError = err
                    onError(err)
                }
            }
        }
    }
}

// Draws one agent action as a card and shows its outcome as a status pill.
@Composable
private fun ActivityRow(record: AgentActionRecord, onRevert: () -> Unit) {
    PanelCard(contentPadding = PaddingValues(AiSpacing.lg)) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            ) {
                Text(
                    text = actionTitle(record.action),
                    style = AiTheme.type.bodyStrong,
                    color = AiTheme.colors.textPrimary,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = formatMinor(record.amountMinor),
                    style = AiTheme.type.numeric,
                    color = AiTheme.colors.textPrimary,
                )
                // The outcome chip sits at the end of the title row, after the amount.
                DecisionChip(record.decision)
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            ) {
                // Each detail in the second row is optional. A blank result, a null approver or a
                // blank timestamp is skipped, not drawn as an empty fragment.
                if (record.result.isNotBlank()) {
                    Text(record.result, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
                }
                if (record.approvedByUserId != null) {
                    Text(
                        "· approved by ${record.approvedByUserId}",
                        style = AiTheme.type.caption,
                        color = AiTheme.colors.textTertiary,
                    )
                }
                if (record.createdAt.isNotBlank()) {
                    Text("· ${record.createdAt}", style = AiTheme.type.caption, color = AiTheme.colors.textTertiary)
                }
                Spacer(Modifier.weight(1f))
                // Only reversible records get a Revert button. The others get a plain "Not
                // reversible" note in the same place.
                if (record.reversible) {
                    GhostButton(
                        text = "Revert",
                        onClick = onRevert,
                        size = AiButtonSize.Compact,
                    )
                } else {
                    Text("Not reversible", style = AiTheme.type.caption, color = AiTheme.colors.textTertiary)
                }
            }
        }
    }
}

@Composable
private fun DecisionChip(decision: String) {
    // Matching is case-insensitive through uppercase. An unknown decision such as "Pending" shows
    // "pending" in neutral, and a blank decision shows a dash.
    val (label, status) = when (decision.uppercase()) {
        "AUTO" -> "auto" to AiStatus.Info
        "APPROVED" -> "approved" to AiStatus.Success
        "BLOCKED" -> "blocked" to AiStatus.Warning
        "REJECTED" -> "rejected" to AiStatus.Danger
        else -> decision.lowercase().ifBlank { "—" } to AiStatus.Neutral
    }
    StatusPill(text = label, status = status)
}

@Composable
private fun RevertConfirmDialog(
    record: AgentActionRecord,
    onDismiss: () -> Unit,
    onConfirm: ((String) -> Unit) -> Unit,
) {
    // Submitting and error are local to this dialog. They reset whenever a new dialog instance
    // enters composition.
    var submitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // The dialog ignores outside taps and back presses while a revert is in flight. Only the
    // caller's callbacks can close it then.
    AlertDialog(
        onDismissRequest = { if (!submitting) onDismiss() },
        title = { Text("Revert this action?") },
        confirmButton = {
            DangerButton(
                text = "Revert",
                onClick = {
                    submitting = true
                    error = null
                    // The caller reports back once the revert attempt has finished.
                    onConfirm { msg ->
                        submitting = false
                        // The caller calls back only on failure, because on success it removes the
                        // dialog. This line therefore receives the failure text.
                        error = msg
                    }
                },
                enabled = !submitting,
                loading = submitting,
            )
        },
        dismissButton = {
            GhostButton(text = "Cancel", onClick = onDismiss, enabled = !submitting)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                Text(
                    text = "This undoes the agent's " +
                        actionTitle(record.action).lowercase() +
                        " of ${formatMinor(record.amountMinor)} where the " +
                        "platform supports it. If it can no longer be reversed, we'll tell you plainly instead of pretending it worked.",
                    color = AiTheme.colors.textSecondary,
                    style = AiTheme.type.body,
                )
                // The error appears under the explanation and stays until the next attempt clears
                // it.
                error?.let {
                    Text(text = it, color = AiTheme.colors.danger.fg, style = AiTheme.type.caption)
                }
            }
        },
    )
}

// The PolicyTab composable lays out the store agent's policy settings: the money-action
// switch, the spending limits, the allowed action checkboxes, and the save button.
@Composable
private fun PolicyTab(service: CommerceAgentService) {
    val state by service.state.collectAsState()
    val scope = rememberCoroutineScope()

    val existing = state.policy
    // The spinner appears only before any policy has loaded. A reload while a policy is already
    // present keeps the form on screen.
    if (state.loadingPolicy && existing == null) {
        LoadingState(label = "Loading policy…")
        return
    }

    // `current` is the loaded policy, or the default shape if the store has none yet.
    val current = existing ?: CommerceAgentPolicy()

    // Local editable mirror of the policy, seeded from the loaded record.
    var enabled by remember(existing) { mutableStateOf(current.enabled) }
    // Each field is keyed on the loaded policy, so a newly loaded policy that is not equal to the
    // previous one replaces unsaved edits. majorText turns 2500 minor units into "25" and 1205
    // into "12.05".
    var dailyCap by remember(existing) { mutableStateOf(majorText(current.dailySpendCapMinor)) }
    var autoApprove by remember(existing) {
        mutableStateOf(majorText(current.autoApproveUnderMinor))
    }
    var alwaysAsk by remember(existing) {
        mutableStateOf(majorText(current.requiresApprovalAboveMinor))
    }
    var maxRefund by remember(existing) { mutableStateOf(majorText(current.maxRefundMinor)) }
    var maxCoupon by remember(existing) {
        mutableStateOf(majorText(current.maxCouponDiscountMinor))
    }
    var maxPriceChange by remember(existing) {
        // The percent cap is a plain integer in the text, not a money amount, so it skips
        // majorText.
        mutableStateOf(current.maxPriceChangePct.toString())
    }
    var allowed by remember(existing) {
        // Loaded action names are lowercased before the checkboxes test membership against
        // GATEABLE_ACTIONS.
        mutableStateOf(current.allowedActions.map { it.lowercase() }.toSet())
    }

    // These two are not keyed on the policy, so a save in progress is not reset when a reloaded
    // policy reseeds the fields.
    var saving by remember { mutableStateOf(false) }
    var saveError by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.lg),
    ) {
        // Enable toggle — the observable, plainly described on/off switch.
        PanelCard(contentPadding = PaddingValues(AiSpacing.lg)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                    Text(
                        "Agent money actions",
                        style = AiTheme.type.heading,
                        color = AiTheme.colors.textPrimary,
                    )
                    // The caption follows the local switch, not the saved policy. It shows the
                    // state that a save would store.
                    Text(
                        if (enabled) {
                            "ON. The agent can move money within the limits below; anything beyond " +
                                "them waits for your approval."
                        } else {
                            "OFF. Agent money actions are turned off until you enable them — the " +
                                "agent can read your store but cannot refund, reprice, or issue coupons."
                        },
                        style = AiTheme.type.caption,
                        color = AiTheme.colors.textSecondary,
                    )
                }
                // Toggling changes only the local value. Nothing reaches the service until Save
                // policy is pressed.
                Switch(
                    checked = enabled,
                    onCheckedChange = { enabled = it },
                )
            }
        }

        // The dry run previews the saved policy, not the unsaved edits on this form.
        DryRunCard(service = service)

        SectionLabel("Limits")
        PanelCard(contentPadding = PaddingValues(AiSpacing.lg)) {
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
                // Each money field holds major-unit text, which is converted to minor units only
                // when saving.
                CurrencyField(
                    value = autoApprove,
                    onChange = { autoApprove = it },
                    label = "Auto-approve under",
                    helper = "Refunds and changes under this amount happen automatically; " +
                        "anything higher waits for your tap.",
                )
                CurrencyField(
                    value = alwaysAsk,
                    onChange = { alwaysAsk = it },
                    label = "Always ask above",
                    helper = "A hard line: anything at or above this always waits for you, even if " +
                        "it slipped under the auto-approve number. Leave 0 to skip.",
                )
                CurrencyField(
                    value = dailyCap,
                    onChange = { dailyCap = it },
                    label = "Daily spend cap",
                    helper = "The most the agent can move in a day across all auto-approved actions.",
                )
                CurrencyField(
                    value = maxRefund,
                    onChange = { maxRefund = it },
                    label = "Max single refund",
                    helper = "A refund larger than this is blocked outright. Leave 0 for no " +
                        "per-refund cap.",
                )
                CurrencyField(
                    value = maxCoupon,
                    onChange = { maxCoupon = it },
                    label = "Max coupon discount",
                    helper = "A coupon worth more than this is blocked. Leave 0 for no cap.",
                )
                // Only digits are kept, and at most three of them. Typing "12.5" stores "125", and
                // typing "150%" stores "150".
                OutlinedTextField(
                    value = maxPriceChange,
                    onValueChange = { raw ->
                        maxPriceChange = raw.filter { it.isDigit() }.take(3)
                    },
                    label = { Text("Max price change (%)") },
                    supportingText = {
                        Text("A price change larger than this percent is blocked. Leave 0 for no cap.")
                    },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        // Every gateable action gets a checkbox, whether or not the loaded policy allowed it.
        SectionLabel("Allowed actions")
        PanelCard(contentPadding = PaddingValues(AiSpacing.lg)) {
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                Text(
                    "Only these kinds of money actions are even allowed — uncheck one and the " +
                        "agent can never do it, regardless of amount.",
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textSecondary,
                )
                Spacer(Modifier.height(AiSpacing.xs))
                // Rows follow the order of GATEABLE_ACTIONS, and each checkbox adds or removes
                // that exact name in the local set.
                for (action in CommerceAgentService.GATEABLE_ACTIONS) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
                    ) {
                        Checkbox(
                            checked = action in allowed,
                            onCheckedChange = { on ->
                                allowed = if (on) allowed + action else allowed - action
                            },
                        )
                        Text(
                            actionTitle(action),
                            style = AiTheme.type.body,
                            color = AiTheme.colors.textPrimary,
                        )
                    }
                }
            }
        }

        // The save error shows above the button and is cleared at the start of each save attempt.
        saveError?.let { msg ->
            Text(msg, style = AiTheme.type.caption, color = AiTheme.colors.danger.fg)
        }

        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            // The policy is built from the form at click time. Blank or non-numeric text is read
            // through asMinor, and an empty percent field becomes 0.
            PrimaryButton(
                text = "Save policy",
                onClick = {
                    saveError = null
                    saving = true
                    val updated = CommerceAgentPolicy(
                        enabled = enabled,
                        dailySpendCapMinor = dailyCap.asMinor(),
                        autoApproveUnderMinor = autoApprove.asMinor(),
                        requiresApprovalAboveMinor = alwaysAsk.asMinor(),
                        maxRefundMinor = maxRefund.asMinor(),
                        maxCouponDiscountMinor = maxCoupon.asMinor(),
                        maxPriceChangePct = maxPriceChange.toIntOrNull() ?: 0,
                        allowedActions = CommerceAgentService.GATEABLE_ACTIONS.filter {
                            // Allowed actions are rebuilt from GATEABLE_ACTIONS in that list's
                            // order, so any loaded name not in that list is dropped on save.
                            it in allowed
                        }.toSet(),
                    )
                    scope.launch {
                        // savePolicy returns a Result. Only a failure is handled here, as a
                        // message, and a failure with no message shows "Save failed".
                        service.savePolicy(updated).onFailure { saveError = it.message ?: "Save failed" }
                        // This runs after both outcomes, so the button is
                        // re-enabled whichever way the save ends.
                        saving = false
                    }
                },
                enabled = !saving,
                loading = saving,
            )
        }
        // Bottom spacing so the button clears the end of the scrolling column.
        Spacer(Modifier.height(AiSpacing.xl))
    }
}

// ─── Dry run ───────────────────────────────────────────────────────────────────
//
// Two previews, a backward replay and a forward what-if, neither of which spends anything.

/** A money field. Keeps only digits and decimal points, up to 12 characters. */
@Composable
private fun CurrencyField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    helper: String,
) = OutlinedTextField(
        value = value,
        onValueChange = { input ->
            onChange(input.filter { it.isDigit() || it == '.' }.take(12))
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        prefix = { Text("$") },
        supportingText = { Text(helper, style = AiTheme.type.caption) },
        singleLine = true,
    )

@Composable
private fun DryRunCard(service: CommerceAgentService) {
    // Both previews sit in one card, but each section keeps its own state and runs on its own.
    PanelCard(contentPadding = PaddingValues(AiSpacing.lg)) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.lg)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                Icon(
                    Icons.Default.Science,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = AiTheme.colors.accent,
                )
                Text(
                    "Preview this policy",
                    modifier = Modifier.weight(1f),
                    color = AiTheme.colors.textPrimary,
                    style = AiTheme.type.heading,
                )
            }
            // The caption says outright that unsaved edits are not previewed.
            Text(
                "Dry run — no money moves and no agent runs. Edit and re-save the policy first to preview a change.",
                color = AiTheme.colors.textSecondary,
                style = AiTheme.type.caption,
            )

            // The backward section replays recent recorded actions.
            BackwardReplaySection(service)

            // The forward section evaluates the store's current returns.
            ForwardWhatIfSection(service)
        }
    }
}

/**
 * Backward replay — runs the saved policy over the user's recent history so they can see what
 * it would have decided. Looks back at what already happened.
 */
@Composable
private fun BackwardReplaySection(service: CommerceAgentService) {
    // The last replay result is null both before any replay and when no policy is saved.
    // replayRequested tells those two cases apart.
    var preview by remember { mutableStateOf<PolicyReplayResult?>(null) }
    // Stays false until the first tap, so nothing below the caption renders before a replay is
    // asked for.
    var replayRequested by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            SectionLabel("Backward · your last agent actions")
            Spacer(Modifier.weight(1f))
            // The replay is called directly in the click handler, with no coroutine. Its nullable
            // result is stored as it is.
            SecondaryButton(
                text = "Replay",
                onClick = {
                    preview = service.previewPolicyOverRecentActivity()
                    replayRequested = true
                },
                size = AiButtonSize.Compact,
            )
        }
        Text(
            "Replays the saved policy over your most recent real agent actions and shows what it " +
                "WOULD have decided for each. Looks backward at what already happened.",
            style = AiTheme.type.caption, color = AiTheme.colors.textSecondary,
        )
        val result = preview
        if (replayRequested) {
            // A null result after a tap is read as "no saved policy".
            if (result == null) {
                HintText("No saved policy to preview yet — save a policy first.")
            } else if (result.rows.isEmpty()) {
                HintText(
                    "No recent activity to replay against. Once the agent records some actions, " +
                        "this will show how the policy would have judged them.",
                )
            } else {
                // A disabled policy still shows its totals, but a warning first explains that
                // every action would be blocked.
                if (result.policyDisabled) {
                    ErrorBanner(
                        "This policy is OFF, so the agent would do nothing — every action is blocked. " +
                            "Turn it on above to preview the limits.",
                        status = AiStatus.Warning,
                    )
                }
                DecisionTotals(
                    autoCount = result.autoCount, needsApprovalCount = result.needsApprovalCount,
                    blockedCount = result.blockedCount, autoMovedMinor = result.autoMovedMinor,
                    needsApprovalMinor = result.needsApprovalMinor,
                )
                Spacer(Modifier.height(AiSpacing.xs))
                // The label counts every row, while the list below shows at most 12. Twenty rows
                // read "(20)" and list twelve.
                SectionLabel("Per-action verdict (${result.rows.size})")
                // Show at most the first 12 rows.
                result.rows.take(12).forEach { row ->
                    VerdictRow(
                        decision = row.decision,
                        title = "${actionTitle(row.action)} · ${formatMinor(row.amountMinor)}",
                        rationale = row.rationale,
                    )
                }
            }
        }
    }
}

// ── Private helpers ──────────────────────────────────────────────────────────

@Composable
private fun DecisionTotals(
    autoCount: Int,
    needsApprovalCount: Int,
    blockedCount: Int,
    autoMovedMinor: Long,
    needsApprovalMinor: Long,
) {
    // Counts are shown in a row, followed by the two money totals as key-value lines.
    Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.xl)) {
        MetricStat(label = "Auto", value = "$autoCount")
        MetricStat(label = "Would ask you", value = "$needsApprovalCount")
        MetricStat(label = "Blocked", value = "$blockedCount")
    }
    // This total covers auto-decided actions. The next one covers actions that would wait for
    // approval.
    KeyValueRow(
        key = "Agent would move automatically",
        value = formatMinor(autoMovedMinor),
    )
    KeyValueRow(
        key = "Would wait for your tap",
        value = formatMinor(needsApprovalMinor),
    )
}

@Composable
private fun VerdictRow(decision: ReplayDecision, title: String, rationale: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = AiSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
    ) {
        // The decision chip sits at the start, and the title and rationale take the remaining
        // width.
        ReplayDecisionChip(decision)
        Column(modifier = Modifier.weight(1f)) {
            // Title and rationale are each cut to one line with an ellipsis, which keeps every
            // verdict row the same height.
            Text(
                title,
                style = AiTheme.type.body,
                color = AiTheme.colors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                rationale,
                style = AiTheme.type.caption,
                color = AiTheme.colors.textTertiary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun HintText(text: String) {
    // Caption style in the tertiary colour, shared by every hint on this screen.
    Text(text, style = AiTheme.type.caption, color = AiTheme.colors.textTertiary)
}

@Composable
private fun ReplayDecisionChip(decision: ReplayDecision) {
    // The when has no else, so it must cover every ReplayDecision case. A new case needs a label
    // and status here.
    val (label, status) = when (decision) {
        ReplayDecision.Auto -> "auto" to AiStatus.Info
        ReplayDecision.NeedsApproval -> "asks you" to AiStatus.Warning
        ReplayDecision.Blocked -> "blocked" to AiStatus.Danger
    }
    StatusPill(text = label, status = status)
}

/**
 * Lists the store's agent triggers, each with an active toggle and a
 * "Run now" action.
 */
@Composable
private fun TriggersTab(service: CommerceAgentService) {
    val state by service.state.collectAsState()
    // A single banner serves every row. Toggle and fire results, successes included, are all shown
    // in it.
    var error by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        error?.let {
            ErrorBanner(
                message = it,
                onDismiss = { error = null },
                status = AiStatus.Warning,
            )
            Spacer(Modifier.height(AiSpacing.md))
        }
        when {
            // The spinner shows only when no triggers are loaded yet. A reload with existing
            // triggers keeps the list.
            state.loadingTriggers && state.triggers.isEmpty() ->
                LoadingState(label = "Loading triggers…")

            state.triggers.isEmpty() ->
                EmptyStateView(
                    title = "No triggers configured",
                    description = "Triggers run an agent when something happens in your " +
                        "store — for example, when an order is placed. None are set " +
                        "up yet.",
                    icon = Icons.Default.Bolt,
                )

            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            ) {
                // Rows are keyed by trigger id so each row keeps its remembered state across list
                // updates. getOrThrow turns a failed Result into an exception, which the row's
                // runCatching catches.
                items(state.triggers, key = { it.id }) { trigger ->
                    TriggerRow(
                        trigger = trigger,
                        busy = false,
                        onToggle = { active -> service.setTriggerEnabled(trigger.id, active).getOrThrow() },
                        onFire = { service.fireTrigger(trigger.id).getOrThrow() },
                        onMessage = { error = it },
                    )
                }
            }
        }
    }
}

// One event trigger: title, description, status and agent id, with an enable switch
// and a test-fire button that asks for confirmation before firing.
@Composable
private fun TriggerRow(
    trigger: AgentTrigger,
    busy: Boolean,
    onToggle: suspend (Boolean) -> Unit,
    onFire: suspend () -> Unit,
    onMessage: (String) -> Unit,
) {
    // The row's scope is cancelled when the row leaves composition, which also stops any toggle or
    // fire still running.
    val scope = rememberCoroutineScope()
    var toggling by remember { mutableStateOf(false) }
    var firing by remember { mutableStateOf(false) }
    var fired by remember { mutableStateOf(false) }
    PanelCard {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                Text(eventTitle(trigger.event), color = AiTheme.colors.textPrimary, style = AiTheme.type.heading)
                Text(
                    trigger.description ?: "Runs ${trigger.agentId.ifBlank { "an agent" }} on this event.",
                    color = AiTheme.colors.textSecondary, style = AiTheme.type.caption,
                )
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                    StatusPill(
                        if (trigger.enabled) "enabled" else "disabled",
                        if (trigger.enabled) AiStatus.Success else AiStatus.Neutral,
                    )
                    if (trigger.agentId.isNotBlank()) Text(trigger.agentId, color = AiTheme.colors.textTertiary, style = AiTheme.type.codeSmall)
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm), horizontalAlignment = Alignment.End) {
                // The switch shows trigger.enabled from service state, so it moves only when the
                // service publishes the updated trigger, not when it is tapped.
                Switch(
                    checked = trigger.enabled,
                    enabled = !busy,
                    onCheckedChange = { checked ->
                        toggling = true
                        scope.launch {
                            // runCatching collects both a thrown failure and a getOrThrow failure.
                            // The outcome is then reported through onMessage.
                            val result = runCatching { onToggle(checked) }
                            toggling = false
                            result
                                .onSuccess { onMessage(if (checked) "Trigger enabled" else "Trigger disabled") }
                                .onFailure { e -> onMessage(e.message ?: "Could not update trigger") }
                        }
                    },
                )
                // Test fire only opens the confirmation dialog. Firing happens from the dialog's
                // button.
                GhostButton(
                    text = "Test fire",
                    onClick = {
                        fired = true
                    },
                    enabled = !busy, size = AiButtonSize.Compact,
                )
            }
        }
    }
    // The dialog stays open while fired is true. An outside tap or back press closes it.
    if (fired) {
        AlertDialog(
            onDismissRequest = { fired = false },
            confirmButton = {
                PrimaryButton(
                    text = "Fire now",
                    onClick = {
                        firing = true
                        scope.launch {
                            // The fire outcome goes through onMessage to the tab's banner, with a
                            // fixed fallback when the error has no message.
                            runCatching { onFire() }
                                .onSuccess { onMessage("Triggered agent execution") }
                                .onFailure { e -> onMessage(e.message ?: "Could not fire trigger") }
                            firing = false
                            // The dialog closes after both outcomes, once the fire attempt has
                            // finished.
                            fired = false
                        }
                    },
                    enabled = !firing, loading = firing,
                )
            },
        )
    }
}

// Text and money helpers for the store agent screens.

internal fun actionTitle(action: String): String {
    // Matching is by substring on the lowercased name, in this order. "partial_refund" gives
    // "Refund", and "reprice" gives "Price change".
    val a = action.lowercase()
    return when {
        // Refund is checked first, so a name such as "refund_coupon" is titled "Refund".
        a.contains("refund") -> "Refund"
        a.contains("price") -> "Price change"
        a.contains("coupon") -> "Coupon"
        else -> action.replaceFirstChar { it.uppercase() }
    }
}

private fun eventTitle(event: String): String {
    val e = event.lowercase()
    return when {
        // Order matters: the cancel check comes before refund, so "order_cancelled_refund" reads
        // as a cancellation. Unmatched events are quoted as they are, for example On “x”….
        e.contains("order") && e.contains("placed") -> "When an order is placed…"
        e.contains("order") && e.contains("cancel") -> "When an order is cancelled…"
        e.contains("refund") -> "When a refund is requested…"
        e.contains("low") && e.contains("stock") -> "When stock runs low…"
        e.contains("review") -> "When a review comes in…"
        else -> "On “$event”…"
    }
}

private fun majorText(minor: Long): String {
    // Zero and negative amounts both show as "0", so formatMinorPlain only ever sees positive
    // values.
    if (minor <= 0L) return "0"
    return formatMinorPlain(minor)
}

private fun formatMinorPlain(minor: Long): String {
    // Integer division splits the amount. 1205 gives major 12 and cents 5, which pad to "12.05".
    // 1200 gives plain "12".
    val major = minor / 100
    val cents = (minor % 100).toInt()
    return if (cents == 0) major.toString() else "$major.${cents.toString().padStart(2, '0')}"
}

// Parses a typed amount into minor units (hundredths); non-digit characters are ignored
// and only the first two fraction digits count.
private fun minorValue(text: String): Long {
    // Trims the text, and blank text reads as 0.
    val normalized = text.trim()
    if (normalized.isEmpty()) return 0L
    // Splits on every dot, but only the first two parts are read. "1.2.3" gives whole 1 and
    // fraction "2", and the "3" is ignored.
    val parts = normalized.split('.')
    val whole = parts.getOrNull(0)?.filter { it.isDigit() }?.toLongOrNull() ?: 0L
    val fraction = parts.getOrNull(1)?.filter { it.isDigit() }.orEmpty()
    // The fraction is padded with zeros, then cut to two digits. "12.5" gives 1250, "12.567" gives
    // 1256, and "." gives 0.
    val cents = (fraction + "00").take(2).toLong()
    return whole * 100 + cents
}

/** The agent's value for the current summary window: refreshes the agent data, loads the summary and shows it. */
@Composable
private fun ValueDashboard(service: CommerceAgentService) {
    val state by service.state.collectAsState()
    // Keyed on service, so it runs again only if a different service instance is passed. The
    // current summary window is kept, with "7d" as the default when no summary exists yet.
    LaunchedEffect(service) {
        service.refreshAll()
        service.summary(state.summary?.window ?: "7d")
    }
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.lg)) {
        val summary = state.summary
        // A null summary shows the spinner. Once the service publishes a summary, the body
        // replaces it.
        if (summary == null) LoadingBlock(label = "Loading your agent's summary…") else ValueDashboardBody(summary)
    }
}

/** A spinner with a caption, shown while a store-agent call runs. */
@Composable
private fun LoadingBlock(label: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = AiSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
    ) {
        // A small fixed-size spinner, so it lines up with the caption text beside it.
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        Text(label, style = AiTheme.type.body, color = AiTheme.colors.textSecondary)
    }
}

/** The forward what-if preview: totals by decision, then one verdict row per candidate. */
@Composable
private fun PreviewDiffCard(preview: ForwardWhatIfResult?) {
    // A null preview draws nothing, so callers can pass their nullable state directly.
    if (preview == null) return
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        // The policy-off note is added above the totals. The totals and rows still follow it.
        if (preview.policyDisabled) HintText("The policy is off, so nothing would run automatically.")
        HintText("${preview.returnsScanned} returns considered.")
        DecisionTotals(
            autoCount = preview.autoCount,
            needsApprovalCount = preview.needsApprovalCount,
            blockedCount = preview.blockedCount,
            autoMovedMinor = preview.autoMovedMinor,
            needsApprovalMinor = preview.needsApprovalMinor,
        )
        // Every row is listed with its source label, unlike the backward replay, which caps its
        // list at 12.
        preview.rows.forEach { row ->
            VerdictRow(row.decision, "${actionTitle(row.action)} · ${row.sourceLabel} · ${formatMinor(row.amountMinor)}", row.rationale)
        }
    }
}

/** Money text in major units ("12.50") as minor units; blank text is 0, and other non-numeric text is read by minorValue. */
private fun String.asMinor(): Long = toDoubleOrNull()?.let { CommerceAgentService.majorToMinor(it) } ?: minorValue(this)

/** Forward what-if — runs the saved policy over the store's current returns, without acting. */
@Composable
private fun ForwardWhatIfSection(service: CommerceAgentService) {
    val scope = rememberCoroutineScope()
    var result by remember { mutableStateOf<ForwardWhatIfResult?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
        // The button is disabled while a request runs, so taps do not start overlapping previews.
        SecondaryButton(
            text = "Preview on current returns",
            onClick = {
                scope.launch {
                    loading = true
                    service.previewForwardWhatIf()
                        .onSuccess { result = it; error = null }
                        .onFailure { error = it.message ?: "Couldn't generate the preview." }
                    loading = false
                }
            },
            enabled = !loading,
            loading = loading,
        )
        // The banner has no dismiss action. It clears only when a later preview succeeds.
        error?.let { ErrorBanner(it, status = AiStatus.Warning) }
        // Before the first successful run the result is null, and the card draws nothing.
        PreviewDiffCard(result)
    }
}
