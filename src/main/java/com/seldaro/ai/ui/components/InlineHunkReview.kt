/*
 * Shows the store's pending edits as review cards and sends the user's apply or reject choices
 * back to the store. InlineHunkReview collects the store's edit list, keeps only Pending entries
 * and builds one InlineEditCard per entry, wiring its callbacks to store calls launched in a scope
 * tied to this composition. Any apply failure writes into one shared error string, shown as a
 * banner until dismissed. Each card diffs the edit's original text against its new text to get
 * hunks, and each HunkRow draws its removed lines and then its added lines through DiffLine.
 */
package com.seldaro.ai.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow

import com.seldaro.ai.agent.DiffHunk
import com.seldaro.ai.agent.HunkApplyOutcome
import com.seldaro.ai.agent.PendingEdit
import com.seldaro.ai.agent.PendingEditsStore
import com.seldaro.ai.agent.computeHunks
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

import kotlinx.coroutines.launch

import org.koin.compose.koinInject

/**
 * Hunk-level accept/reject overlay for the editor. Renders one card per
 * pending [PendingEdit]; each card lists the diff's hunks with per-hunk
 * "Apply hunk" buttons plus "Apply file" / "Reject" for the whole-file
 * decision.
 *
 * The composable pulls [PendingEditsStore] and [FileSystem] out of Koin by
 * default. Callers receive an [onApplied] callback after each successful write
 * so they can refresh editor content without the store needing to know about
 * the editor.
 *
 * Empty pending list collapses to no UI (zero height) — no banner, no spinner.
 */
@Composable
fun InlineHunkReview(
    modifier: Modifier = Modifier,
    store: PendingEditsStore = koinInject(),
    fileSystem: FileSystem = koinInject(),
    onApplied: (path: String, newContent: String) -> Unit = { _, _ -> },
) {
    // Every new list the store emits recomposes this function, so cards appear and vanish as edit
    // statuses change.
    val edits by store.edits.collectAsState()
    // Keyed on the collected list, so filtering reruns only when that list changes, not on every
    // recomposition.
    val pending = remember(edits) { edits.filter { it.status == PendingEdit.Status.Pending } }
    // Returning here skips the scope and error state below, so they exist only while something is
    // pending; once the list empties, a shown error is dropped and starts as null next time.
    if (pending.isEmpty()) return
    // Store calls that suspend run here rather than in the click handler, which cannot suspend.
    val scope = rememberCoroutineScope()
    // One slot serves every card, so a newer failure replaces the older message.
    var error by remember { mutableStateOf<String?>(null) }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
    ) {
        // The banner sits above all cards and stays until dismissed or until a later failure
        // overwrites it.
        error?.let { msg ->
            ErrorBanner(message = msg, onDismiss = { error = null })
        }
        for (edit in pending) {
            // Reject calls store.revert directly, outside the scope, and never sets the error
            // banner.
            InlineEditCard(
                edit = edit,
                onApplyHunk = { hunkIdx ->
                    scope.launch {
                        // A Completed outcome means the file now holds the edit's full new text,
                        // while Partial carries the file content after only some hunks have been
                        // written.
                        store.applyHunk(edit.id, hunkIdx, fileSystem)
                            .onSuccess { outcome ->
                                val newContent = when (outcome) {
                                    is HunkApplyOutcome.Completed -> edit.newContent
                                    is HunkApplyOutcome.Partial -> outcome.content
                                }
                                // Runs only on success, so the editor is told about a write only
                                // after it happened.
                                onApplied(edit.filePath, newContent)
                            }
                            .onFailure { error = "Could not apply that hunk: ${it.message ?: "unknown error"}" }
                    }
                },
                onApplyFile = {
                    scope.launch {
                        // On success the editor receives the whole new text, since every hunk
                        // lands at once.
                        store.apply(edit.id, fileSystem)
                            .onSuccess { onApplied(edit.filePath, edit.newContent) }
                            .onFailure { error = "Could not apply ${edit.filePath}: ${it.message ?: "unknown error"}" }
                    }
                },
                onRejectFile = { store.revert(edit.id) },
            )
        }
    }
}

@Composable
private fun InlineEditCard(
    edit: PendingEdit,
    onApplyHunk: (index: Int) -> Unit,
    onApplyFile: () -> Unit,
    onRejectFile: () -> Unit,
) {
    // Recomputed only when the edit's id or either text changes; a null original is diffed as
    // empty text.
    val hunks = remember(edit.id, edit.originalContent, edit.newContent) {
        computeHunks(edit.originalContent.orEmpty(), edit.newContent)
    }
    val colors = AiTheme.colors
    PanelCard(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                edit.filePath,
                style = AiTheme.type.codeSmall,
                color = colors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(AiSpacing.sm))
            // The count picks singular or plural: 1 gives "1 hunk", 3 gives "3 hunks", 0 gives "0
            // hunks".
            StatusPill(
                "${hunks.size.let { if (it == 1) "1 hunk" else "$it hunks" }}",
                status = AiStatus.Info,
            )
        }
        // A null or blank rationale shows nothing, including its spacer.
        edit.rationale?.takeIf { it.isNotBlank() }?.let { rationale ->
            Spacer(Modifier.height(AiSpacing.xs))
            Text(rationale, style = AiTheme.type.caption, color = colors.textSecondary)
        }
        for (hunk in hunks) {
            Spacer(Modifier.height(AiSpacing.sm))
            // Sends the hunk's own index, not the loop position, so the store gets the same number
            // computeHunks assigned.
            HunkRow(hunk = hunk, onApply = { onApplyHunk(hunk.index) })
        }
        Spacer(Modifier.height(AiSpacing.md))
        HorizontalDivider(color = colors.borderSubtle)
        Spacer(Modifier.height(AiSpacing.sm))
        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm), verticalAlignment = Alignment.Top) {
            PrimaryButton(
                text = "Apply file",
                size = AiButtonSize.Compact,
                icon = Icons.Filled.Check,
                onClick = onApplyFile,
            )
            SecondaryButton(
                text = "Reject",
                size = AiButtonSize.Compact,
                icon = Icons.Filled.Close,
                onClick = onRejectFile,
            )
        }
    }
}

@Composable
private fun HunkRow(hunk: DiffHunk, onApply: () -> Unit) {
    val colors = AiTheme.colors
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Hunk ${hunk.index + 1}",
                style = AiTheme.type.caption,
                color = colors.textSecondary,
            )
            Spacer(Modifier.width(AiSpacing.sm))
            Text(
                "+${hunk.addedLines.size}",
                style = AiTheme.type.codeSmall,
                color = colors.success.fg,
            )
            Spacer(Modifier.width(AiSpacing.xs))
            // The counts show as, for example, "+4" in the success colour and "−2" in the danger
            // colour.
            Text(
                "−${hunk.removedLines.size}",
                style = AiTheme.type.codeSmall,
                color = colors.danger.fg,
            )
            // The weighted spacer takes the leftover width and pushes the apply button to the
            // row's right edge.
            Spacer(Modifier.weight(1f))
            GhostButton(
                text = "Apply hunk",
                size = AiButtonSize.Compact,
                icon = Icons.Filled.Check,
                onClick = onApply,
            )
        }
        Spacer(Modifier.height(AiSpacing.xs))
        // The diff lines can be selected and copied, but the header row above them cannot.
        SelectionContainer {
            Column(modifier = Modifier.fillMaxWidth()) {
                // All removed lines are drawn before all added lines, not interleaved by position.
                for (line in hunk.removedLines) {
                    DiffLine(line, prefix = "−", fg = colors.danger.fg, bg = colors.danger.bg)
                }
                for (line in hunk.addedLines) {
                    DiffLine(line, prefix = "+", fg = colors.success.fg, bg = colors.success.bg)
                }
            }
        }
    }
}

@Composable
private fun DiffLine(text: String, prefix: String, fg: Color, bg: Color) {
    // Each line stays on one row and long lines are cut with an ellipsis, so a line "foo" added
    // shows as "+ foo" on a tinted full-width background.
    Text(
        "$prefix $text",
        style = AiTheme.type.codeSmall,
        color = fg,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        modifier = Modifier
            .fillMaxWidth()
            .background(bg)
            .padding(horizontal = AiSpacing.xs),
    )
}
