/*
 * Stateless Compose pieces for the context inspector's tool-output area: a three-card metrics row,
 * a header with an optional diff toggle and an Expand control, a body panel that shows either
 * plain or diffed output, and a modal sheet with the full text. None of these keeps its own state.
 * The caller owns the showDiff flag, the sheet's visibility and the clipboard work, passes values
 * in, and reacts to onToggleDiff, onExpand, onCopy and onDismiss. The header and panel should get
 * the same showDiff value so that the chip label and the body content agree.
 */
package com.seldaro.ai.ui.screens.contextinspector

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Difference
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material.icons.filled.Token
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.MetricStat
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

// ---------------------------------------------------------------------------
// a) Stats row
// ---------------------------------------------------------------------------

/**
 * Three [PanelCard] metrics: "Est. tokens", "Est. cost", "Characters".
 * The cost is passed in as a pre-formatted string.
 */
@Composable
fun ToolOutputStatsRow(
    tokenCount: Int,
    costEstimate: String,
    charCount: Int,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier applies only to this Row. Each card has weight 1f, so the three cards
    // split the width left after the md gaps equally.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
    ) {
        PanelCard(modifier = Modifier.weight(1f)) {
            // The count is rendered with toString and no digit grouping, so 12345 displays as
            // "12345".
            MetricStat(
                label = "Est. tokens",
                value = tokenCount.toString(),
                icon = Icons.Default.Token,
            )
        }
        PanelCard(modifier = Modifier.weight(1f)) {
            // The cost string is shown exactly as given, so any currency symbol or rounding must
            // be applied before it is passed in.
            MetricStat(
                label = "Est. cost",
                value = costEstimate,
                icon = Icons.Default.AttachMoney,
            )
        }
        // The character count also uses plain toString, with no abbreviation for large values.
        PanelCard(modifier = Modifier.weight(1f)) {
            MetricStat(
                label = "Characters",
                value = charCount.toString(),
                icon = Icons.Default.Description,
            )
        }
    }
}

// ---------------------------------------------------------------------------
// b) Tool output section
// ---------------------------------------------------------------------------

/**
 * SectionLabel "Tool Output" with a "Show diff vs previous" [FilterChip] (only
 * when [canDiff]) and an "Expand" control.
 */
@Composable
fun ToolOutputHeaderRow(
    canDiff: Boolean,
    showDiff: Boolean,
    onToggleDiff: () -> Unit,
    onExpand: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier goes to the SectionLabel, and the trailing lambda supplies the
    // controls on its right.
    SectionLabel(text = "Tool Output", modifier = modifier) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When canDiff is false the chip is not composed at all, even if showDiff is still
            // true. In that case the panel decides what to show from previousOutput alone.
            if (canDiff) {
                // The selected state and the label text both come from showDiff. A click only
                // invokes onToggleDiff, so the chip changes only after the caller flips the flag
                // and recomposes.
                FilterChip(
                    selected = showDiff,
                    onClick = onToggleDiff,
                    label = {
                        Text(
                            text = if (showDiff) "Showing diff" else "Show diff vs previous",
                            style = AiTheme.type.caption,
                        )
                    },
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Default.Difference,
                            contentDescription = null,
                        )
                    },
                )
            }
            // Expand is shown whether or not diffing is available.
            GhostButton(
                text = "Expand",
                onClick = onExpand,
                icon = Icons.Default.OpenInFull,
                size = AiButtonSize.Compact,
            )
        }
    }
}

/**
 * The tool output body: code font, wrapped, selectable, with the char-diff
 * renderer ([DiffText]) when the diff toggle is on and a previous output exists.
 */
@Composable
fun ToolOutputPanel(
    output: String,
    previousOutput: String?,
    showDiff: Boolean,
    modifier: Modifier = Modifier,
) {
    // The 120dp minimum keeps the card from collapsing when the output is empty or one line long.
    // There is no maximum, so long output makes the card as tall as its text.
    PanelCard(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 120.dp),
    ) {
        // The diff view needs both the flag and a non-null previous output. For example, showDiff
        // = true with previousOutput = null falls back to the plain text branch.
        if (showDiff && previousOutput != null) {
            // Unlike the plain branch below, this branch is not wrapped in a SelectionContainer
            // here.
            DiffText(
                previous = previousOutput,
                current = output,
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            // SelectionContainer lets the user long-press to select and copy parts of the output.
            // The Text soft-wraps long lines to the card width by default.
            SelectionContainer {
                Text(
                    text = output,
                    style = AiTheme.type.code,
                    color = AiTheme.colors.textPrimary,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

// ---------------------------------------------------------------------------
// c) Full-content bottom sheet
// ---------------------------------------------------------------------------

/**
 * "View full content" [ModalBottomSheet] showing the complete tool output in a
 * scrollable, selectable monospace region. Its Copy control calls [onCopy].
 */
@Composable
fun ToolOutputBottomSheet(
    output: String,
    onDismiss: () -> Unit,
    onCopy: () -> Unit,
) {
    // skipPartiallyExpanded = true opens the sheet straight at full height. The sheet state is
    // remembered only while the sheet is composed. A swipe-down or scrim tap calls onDismiss, and
    // the caller must then stop composing this sheet for it to go away.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = AiTheme.colors.raised,
    ) {
        // The sheet content has horizontal padding plus extra bottom padding, with md spacing
        // between the title row, the divider and the text.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = AiSpacing.lg)
                .padding(bottom = AiSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.md),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f on the title takes up all spare width, which pushes the two icon
                // buttons to the end even though the arrangement is Start.
                Text(
                    text = "Tool Output",
                    style = AiTheme.type.heading,
                    color = AiTheme.colors.textPrimary,
                    modifier = Modifier.weight(1f),
                )
                // Each button has a 44dp touch target around an 18dp icon. onCopy receives no
                // argument, so the caller must supply the output text to the clipboard itself.
                IconButton(
                    onClick = onCopy,
                    modifier = Modifier.size(44.dp),
                ) {
                    Icon(
                        imageVector = Icons.Default.ContentCopy,
                        contentDescription = "Copy to clipboard",
                        tint = AiTheme.colors.textSecondary,
                        modifier = Modifier.size(18.dp),
                    )
                }
                // The close button calls the same onDismiss as the swipe-down gesture, so both
                // paths close the sheet the same way.
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier.size(44.dp),
                ) {
                    Icon(imageVector = Icons.Default.Close, contentDescription = "Close")
                }
            }
            HorizontalDivider(
                color = AiTheme.colors.borderSubtle,
            )
            // The scroll modifier is on the Text itself, so only the output scrolls while the
            // title row stays in place. The scroll position is remembered per composition and
            // starts at the top each time the sheet opens.
            SelectionContainer {
                Text(
                    text = output,
                    style = AiTheme.type.code,
                    color = AiTheme.colors.textPrimary,
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                )
            }
        }
    }
}
