package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Science
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.commerce.CommerceAgentService
import com.seldaro.ai.commerce.ForwardWhatIfResult
import com.seldaro.ai.commerce.ProvisionResult
import com.seldaro.ai.commerce.formatMinor
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlinx.coroutines.launch

/** The activation flow's dry-run step (forward what-if). */
@Composable
private fun PreviewStep(
    service: CommerceAgentService,
) {
    // Tied to this composable; a retry still running is cancelled when the step leaves
    // composition.
    val scope = rememberCoroutineScope()
    var result by remember { mutableStateOf<ForwardWhatIfResult?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    // Set once the first preview run has finished; the totals only show after that.
    var ready by remember { mutableStateOf(false) }

    // Runs the preview once on entering the step.
    LaunchedEffect(Unit) {
        loading = true
        error = null
        service.forwardWhatIf()
            .onSuccess { result = it }
            .onError { error = it.message ?: "Couldn't generate the preview." }
        loading = false
        // Set even when the call fails, so `ready` marks that the first attempt finished, not that
        // it succeeded.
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

            // Copied into a local so the null check below can smart-cast; a delegated state
            // property can't be smart-cast.
            val preview = result
            // Branch order matters: loading wins over a stale error during a retry, and an error
            // hides any earlier result.
            when {
                loading -> LoadingState(message = "Looking at your recent orders…")
                error != null -> ErrorBanner(
                    error!!,
                    status = AiStatus.Warning,
                    onRetry = {
                        scope.launch {
                            // Retry keeps the old `result` until the new call succeeds, but the
                            // error branch hides it meanwhile.
                            loading = true
                            error = null
                            service.forwardWhatIf()
                                .onSuccess { result = it }
                                .onError { error = it.message ?: "Couldn't generate the preview." }
                            loading = false
                        }
                    },
                )
                // After a successful retry, `ready` is already true from the first run, so the
                // totals show as soon as `result` is set.
                ready && preview != null -> {
                    val auto = preview.autoCount
                    val held = preview.needsApprovalCount
                    val sentence = buildString {
                        append("Based on your recent orders, your agent would have handled ")
                        append(auto)
                        // Only the auto count picks singular or plural, e.g. 1 gives "1 refund", 3
                        // gives "3 refunds".
                        append(if (auto == 1) " refund and flagged " else " refunds and flagged ")
                        append(held)
                        append(" for you")
                        append(" — and moved ")
                        append(formatMinor(preview.autoMovedMinor))
                        // Zero moved money (e.g. every auto refund was 0 minor units) ends with
                        // "without asking" instead of "within your limits".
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
                    // The totals are still shown above this hint, so an empty scan reads as all
                    // zeros rather than an error.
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
    // Recomputed on every `state` emission. If no trigger matches the suggestion, the first
    // trigger is used.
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
        // While `working` is true the button is disabled, so a second click can't start a parallel
        // write.
        LabeledButton(
            label = when {
                working -> "Turning it on…"
                target == null -> "No trigger available"
                else -> "Turn on “${target.event}”"
            },
            onClick = {
                val t = target ?: return@LabeledButton
                scope.launch {
                    // Clearing the old message first means only the outcome of this attempt is
                    // shown.
                    working = true; message = null
                    service.setTriggerEnabled(t.event, true)
                        .onSuccess { message = "Your agent is on for “${t.event}”." }
                        .onError { message = it.message ?: "Couldn't turn it on — try the agent page." }
                    working = false
                }
            },
            enabled = target != null && !working,
        )
        // Holds the latest success or failure text and stays until the next click.
        message?.let {
            Text(
                it,
                style = AiTheme.type.caption,
                color = AiTheme.colors.textSecondary,
            )
        }
    }
}
