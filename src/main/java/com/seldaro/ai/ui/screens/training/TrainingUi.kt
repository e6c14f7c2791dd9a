/*
 * Compose building blocks for the training screens turn job summaries, classified failures, wizard
 * options and spec issues into pills, banners and rows styled from AiTheme. JobStatePill and
 * FailureBanner hand their text to the shared StatusPill and ErrorBanner. OptionRadio and
 * OptionCheck build one clickable row whose inner control has no handler of its own, and both fill
 * it with the private OptionText. IssueList and FieldIssues map each severity through issueStatus,
 * and FieldIssues writes through Caption, which picks its colour from that same AiStatus. Test
 * tags are built from the group name and the option value.
 */
package com.seldaro.ai.ui.screens.training

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role

import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.JobFailure
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.TrainingJobSummary
import com.seldaro.ai.training.spec.IssueSeverity
import com.seldaro.ai.training.spec.JsonPointer
import com.seldaro.ai.training.spec.SpecIssue
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.AiTooltip
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.WizardIssues
import com.seldaro.ai.viewmodel.WizardOption

/*
 * Small shared presentation primitives for the training screens.
 *
 *  * [JobStatePill]    — the state label + colour from JobStateLabels
 *  * [FailureBanner]   — a failure with its hint + stable code
 *  * [OptionRadio]/[OptionCheck] — a custom option row that renders a disabled
 *    option's `reason` visibly and shows its `detail` verbatim
 *  * [IssueList] + per-field issue lines, with the stable code shown
 *  * [Caption]         — shared small text, tinted by tone
 */

@Composable
fun JobStatePill(summary: TrainingJobSummary, modifier: Modifier = Modifier) {
    val state = summary.state
    // Only these three states pulse. Any other state renders a still pill.
    val running = state == JobState.RUNNING || state == JobState.STARTING || state == JobState.FINALIZING
    StatusPill(
        text = JobStateLabels.text(summary),
        status = JobStateLabels.status(state),
        modifier = modifier,
        pulse = running,
    )
}

/** A classified failure: message, the stable code, and the hint (or the code's known remedy). */
@Composable
fun FailureBanner(
    failure: JobFailure,
    modifier: Modifier = Modifier,
    onRetry: (() -> Unit)? = null,
    onDismiss: (() -> Unit)? = null,
    status: AiStatus? = AiStatus.Danger,
) {
    // A hint on the failure wins. Otherwise the remedy registered for its code in FailureCodes.ALL
    // is used. If neither exists, no " — " suffix is added.
    val hint = failure.hint ?: FailureCodes.ALL[failure.code]?.remedy
    val text = buildString {
        append(failure.message)
        // The code is added only when it is non-blank and not already in the message. "Out of
        // memory" with code "E_OOM" becomes "Out of memory (E_OOM)", while a message that already
        // mentions E_OOM is left as it is.
        if (failure.code.isNotBlank() && !failure.message.contains(failure.code)) append(" (${failure.code})")
        if (!hint.isNullOrBlank()) append(" — ").append(hint)
    }
    // A null status falls back to Danger, so passing null gives the same look as the default.
    ErrorBanner(
        message = text,
        modifier = modifier,
        onRetry = onRetry,
        onDismiss = onDismiss,
        status = status ?: AiStatus.Danger,
    )
}

/** A selectable radio row that renders an option's visible [WizardOption.reason] when disabled. */
@Composable
fun OptionRadio(
    option: WizardOption,
    selected: Boolean,
    group: String,
    onSelect: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The row is held as a lambda so it can either be wrapped in a tooltip or called directly,
    // without repeating its layout.
    val content: @Composable () -> Unit = {
        Row(
            modifier = modifier
                .fillMaxWidth()
                .testTag("ai.training.option.$group.${option.value}")
                .selectable(
                    selected = selected,
                    onClick = onSelect,
                    enabled = option.enabled,
                    role = Role.RadioButton,
                )
                .padding(vertical = AiSpacing.xs),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // With onClick null the radio only draws state, and the row's selectable modifier is
            // the one click target for the whole row.
            RadioButton(
                selected = selected,
                onClick = null,
                enabled = option.enabled,
            )
            OptionText(option, group)
        }
    }
    // The tooltip wraps the row only when the option is disabled and has a reason. An enabled
    // option's reason shows neither here nor in OptionText.
    if (!option.enabled && option.reason != null) AiTooltip(text = option.reason, content = content) else content()
}

/** A selectable checkbox row that renders an option's visible [WizardOption.reason] when disabled. */
@Composable
fun OptionCheck(
    option: WizardOption,
    checked: Boolean,
    group: String,
    onToggle: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val content: @Composable () -> Unit = {
        Row(
            modifier = modifier
                .fillMaxWidth()
                .testTag("ai.training.option.$group.${option.value}")
                .toggleable(
                    value = checked,
                    onValueChange = onToggle,
                    // A checked option stays toggleable so it can be unchecked even when disabled.
                    enabled = option.enabled || checked,
                    role = Role.Checkbox,
                )
                .padding(vertical = AiSpacing.xs),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // This uses the same enabled rule as the row's toggleable, so a disabled but checked
            // box still looks active and can be cleared.
            Checkbox(
                checked = checked,
                onCheckedChange = null,
                enabled = option.enabled || checked,
            )
            OptionText(option, group)
        }
    }
    // This follows the same tooltip rule as OptionRadio: only a disabled option with a reason gets
    // wrapped.
    if (!option.enabled && option.reason != null) AiTooltip(text = option.reason, content = content) else content()
}

/**
 * Shared body of both option rows: the label, an optional experimental pill, the detail text and,
 * for disabled options, the reason.
 */
@Composable
private fun OptionText(option: WizardOption, group: String) {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            Text(
                text = option.label,
                color = if (option.enabled) AiTheme.colors.textPrimary else AiTheme.colors.textDisabled,
                style = AiTheme.type.bodyStrong,
            )
            // An experimental option gets a warning pill beside its label whether or not it is
            // enabled.
            if (option.experimental) StatusPill(text = "experimental", status = AiStatus.Warning)
        }
        val detail = option.detail
        if (detail != null) {
            Text(text = detail, color = AiTheme.colors.textSecondary, style = AiTheme.type.caption)
        }
        val reason = option.reason
        // This matches the tooltip condition, so a disabled option with a reason shows that reason
        // both as a tooltip and as a warning-coloured caption.
        if (!option.enabled && reason != null) {
            Text(
                text = reason,
                style = AiTheme.type.caption,
                color = AiTheme.colors.warning.fg,
                modifier = Modifier.testTag("ai.training.optionReason.$group.${option.value}"),
            )
        }
    }
}

/** The issue list: each row carries the stable code. */
@Composable
fun IssueList(issues: List<SpecIssue>, modifier: Modifier = Modifier, max: Int = Int.MAX_VALUE) {
    // An empty list emits nothing, not even an empty column.
    if (issues.isEmpty()) return
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        // take(max) limits the rows. The default Int.MAX_VALUE shows all of them, and a negative
        // max makes take throw.
        issues.take(max).forEach { issue ->
            Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm), verticalAlignment = Alignment.Top) {
                StatusPill(text = issue.severity.wire, status = issueStatus(issue.severity))
                Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                    // The path is shown through JsonPointer.display, not as the raw pointer
                    // string.
                    Text(
                        text = "${JsonPointer.display(issue.path)}: ${issue.message}",
                        color = AiTheme.colors.textPrimary,
                        style = AiTheme.type.body,
                    )
                    issue.hint?.let {
                        Text(text = it, color = AiTheme.colors.textSecondary, style = AiTheme.type.caption)
                    }
                    // The stable code is always printed, in the code style, under the message and
                    // any hint.
                    Text(text = issue.code, color = AiTheme.colors.textTertiary, style = AiTheme.type.codeSmall)
                }
            }
        }
        // With 7 issues and max 5, five rows render, followed by "…and 2 more". When max is not
        // below the size, no caption appears.
        if (issues.size > max) Caption("…and ${issues.size - max} more")
    }
}

/** Per-field issue lines (message + hint), for inline use next to a field. */
@Composable
fun FieldIssues(pointer: String, issues: List<SpecIssue>, modifier: Modifier = Modifier) {
    // WizardIssues.at picks out the issues for this pointer. When none match, the field gets no
    // column at all.
    val mine = WizardIssues.at(pointer, issues)
    if (mine.isEmpty()) return
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        // Each issue becomes one caption, "message — hint", or just the message when there is no
        // hint, tinted by its severity.
        mine.forEach { issue ->
            Caption(
                text = "${issue.message}" + (issue.hint?.let { " — $it" } ?: ""),
                tone = issueStatus(issue.severity),
            )
        }
    }
}

/**
 * The when has no else branch, so a new IssueSeverity value must be mapped here for this code to
 * compile.
 */
fun issueStatus(severity: IssueSeverity): AiStatus = when (severity) {
    IssueSeverity.ERROR -> AiStatus.Danger
    IssueSeverity.WARNING -> AiStatus.Warning
    IssueSeverity.INFO -> AiStatus.Info
}

/** Shared small text, coloured by [tone] or muted when there is none. */
@Composable
fun Caption(text: String, tone: AiStatus? = null, modifier: Modifier = Modifier) {
    // A null tone, or any status not listed here, falls back to the muted secondary text colour.
    val color = when (tone) {
        AiStatus.Danger -> AiTheme.colors.danger.fg
        AiStatus.Warning -> AiTheme.colors.warning.fg
        AiStatus.Success -> AiTheme.colors.success.fg
        AiStatus.Info -> AiTheme.colors.info.fg
        else -> AiTheme.colors.textSecondary
    }
    Text(text = text, modifier = modifier, color = color, style = AiTheme.type.caption)
}
