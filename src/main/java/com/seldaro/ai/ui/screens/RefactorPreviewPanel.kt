/*
 * Shows the agent's proposed file edits for review and lets the user apply, revert or undo them.
 * RefactorPreviewPanel reads the edit list and undo stack from PendingEditsStore as Compose state.
 * It renders one EditCard per edit and a collapsible undo footer, and starts a coroutine for each
 * click that calls the store or FileSystem. EditCard diffs each edit's original and new content,
 * and DiffBody turns that diff into a styled, scrollable text block through renderDiff. Every
 * action reports failure into one shared error string shown as a dismissible banner, and formatTs
 * labels undo entries with their age.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.seldaro.ai.agent.PendingEdit
import com.seldaro.ai.agent.PendingEditsStore
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.EmptyStateView
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.util.DiffOp
import com.seldaro.ai.util.diffLines
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import kotlin.time.Clock

/**
 * Panel that lists pending [PendingEdit]s with their line-level diffs
 * and Apply/Revert controls. Below the edit list the undo stack of
 * applied edits is shown, with an "Undo last" button.
 *
 *  - Diffs are rendered with a success-colored wash for `+` rows and a
 *    danger-colored wash for `-` rows.
 *  - Errors are surfaced via [ErrorBanner].
 */
@Composable
fun RefactorPreviewPanel(
    modifier: Modifier = Modifier,
    store: PendingEditsStore = koinInject(),
    fileSystem: FileSystem = koinInject(),
) {
    // This scope belongs to the composition, so coroutines started by Apply, Revert or Undo last
    // are cancelled when the panel leaves the screen.
    val scope = rememberCoroutineScope()
    // Both store streams are read as Compose state, so the list, the pill and the footer recompose
    // whenever the store publishes new values.
    val edits by store.edits.collectAsState()
    val undoStack by store.undoStack.collectAsState()
    // Only Pending edits are counted; Applied and Reverted ones stay in the list but do not add to
    // the pill.
    val pending = edits.count { it.status == PendingEdit.Status.Pending }
    var undoExpanded by remember { mutableStateOf(false) }
    // The last failure message from any action. A new failure replaces the previous one, and the
    // value is null while no banner is shown.
    var error by remember { mutableStateOf<String?>(null) }

    Surface(
        modifier = modifier,
        color = AiTheme.colors.panel,
    ) {
        Column(Modifier.fillMaxSize().padding(AiSpacing.md)) {
            Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                Text(
                    "Refactor Preview",
                    color = AiTheme.colors.textPrimary,
                    style = AiTheme.type.heading,
                )
                Spacer(Modifier.weight(1f))
                // The pill is hidden at zero, so a list holding only Applied or Reverted edits
                // shows no count.
                if (pending > 0) StatusPill("$pending pending", AiStatus.Info)
            }
            Spacer(Modifier.height(AiSpacing.sm))
            HorizontalDivider(color = AiTheme.colors.borderSubtle)

            error?.let { msg ->
                ErrorBanner(
                    message = msg,
                    modifier = Modifier.padding(vertical = 6.dp),
                    onDismiss = { error = null },
                )
            }

            // Both branches take weight(1f), so the empty state or the list fills the space left
            // over and the undo footer stays pinned at the bottom.
            if (edits.isEmpty()) {
                Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    EmptyStateView(
                        title = "No pending edits",
                        description = "Agent edits will appear here for review.",
                        icon = Icons.Default.Edit,
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentPadding = PaddingValues(vertical = AiSpacing.sm),
                ) {
                    // Keying by id lets rows keep their state when edits are added or removed. Ids
                    // must be unique, because LazyColumn throws on duplicate keys.
                    items(edits, key = { it.id }) { edit ->
                        EditCard(
                            edit = edit,
                            onApply = {
                                scope.launch {
                                    // The failure's message becomes the banner text. A failure
                                    // with a null message sets error to null, so no banner
                                    // appears.
                                    store.apply(edit.id, fileSystem).onFailure { error = it.message }
                                }
                            },
                            onRevert = {
                                scope.launch {
                                    val original = edit.originalContent
                                    // With no original content there is nothing to restore, so
                                    // Revert writes nothing and only marks the edit Reverted.
                                    try {
                                        // The write comes first: the edit is marked Reverted only
                                        // once the original text is back on disk.
                                        if (original != null) fileSystem.writeFile(edit.filePath, original)
                                        store.revert(edit.id)
                                    } catch (e: Exception) {
                                        // The write happens before revert, so a throwing write
                                        // skips revert and leaves the edit Pending.
                                        error = e.message
                                    }
                                }
                            },
                        )
                    }
                }
            }

            HorizontalDivider(color = AiTheme.colors.borderSubtle)
            Row(
                Modifier.fillMaxWidth().padding(top = AiSpacing.sm),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            ) {
                // Toggles only the local expanded flag, so the store and files are untouched. The
                // flag resets when the panel leaves composition.
                IconButton(
                    onClick = { undoExpanded = !undoExpanded },
                    modifier = Modifier.size(28.dp),
                ) {
                    Icon(
                        imageVector = if (undoExpanded) Icons.Default.ExpandMore else Icons.Default.ChevronRight,
                        contentDescription = if (undoExpanded) "Collapse undo stack" else "Expand undo stack",
                        modifier = Modifier.size(18.dp),
                    )
                }
                Text(
                    "Undo stack (${undoStack.size})",
                    color = AiTheme.colors.textPrimary,
                    style = AiTheme.type.bodyStrong,
                )
                Spacer(Modifier.weight(1f))
                // Enabled only while the undo stack has entries. Any failure goes to the same
                // banner as Apply and Revert.
                GhostButton(
                    text = "Undo last",
                    onClick = {
                        scope.launch {
                            store.undoLast(fileSystem).onFailure { error = it.message }
                        }
                    },
                    enabled = undoStack.isNotEmpty(),
                    icon = Icons.Default.Undo,
                    size = AiButtonSize.Compact,
                )
            }
            // Both checks are needed: expanding an empty stack draws nothing beyond the header
            // row.
            if (undoExpanded && undoStack.isNotEmpty()) {
                // heightIn together with verticalScroll caps the list at 160dp and scrolls longer
                // stacks instead of pushing the footer down.
                Column(
                    Modifier.fillMaxWidth()
                        .heightIn(max = 160.dp)
                        .verticalScroll(rememberScrollState())
                        .padding(top = AiSpacing.xs),
                ) {
                    // Iterates from the end of undoStack, so the entry at the end of the list is
                    // drawn at the top.
                    for (entry in undoStack.reversed()) {
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                entry.filePath,
                                modifier = Modifier.weight(1f),
                                color = AiTheme.colors.textPrimary,
                                style = AiTheme.type.codeSmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text(
                                formatTs(entry.appliedAtMs),
                                color = AiTheme.colors.textSecondary,
                                style = AiTheme.type.caption,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Relative age ("12s ago", "3m ago", ...) of an epoch-millis timestamp; empty when unknown. */
private fun formatTs(ms: Long): String {
    // Zero or negative timestamps count as unknown and give an empty label rather than a huge age.
    if (ms <= 0L) return ""
    // A clock failure also yields an empty label instead of breaking the row.
    val sec = try {
        (Clock.System.now().toEpochMilliseconds() - ms) / 1000L
    } catch (_: Exception) {
        return ""
    }
    // Integer division rounds down. For example, 90s gives "1m ago", 7200s gives "2h ago" and
    // 200000s gives "2d ago".
    return when {
        sec < 60 -> "${sec}s ago"
        sec < 3600 -> "${sec / 60}m ago"
        sec < 86400 -> "${sec / 3600}h ago"
        else -> "${sec / 86400}d ago"
    }
}

/**
 * Builds one edit's card: a header with the path, +/− line counts and status, then an optional
 * rationale, the diff, and Apply/Revert buttons only while Pending.
 */
@Composable
private fun EditCard(
    edit: PendingEdit,
    onApply: () -> Unit,
    onRevert: () -> Unit,
) {
    // Keyed on id and both contents, so the diff is recomputed only when one of these changes, not
    // on every recomposition. A null original is diffed against an empty string.
    val ops = remember(edit.id, edit.originalContent, edit.newContent) {
        diffLines(edit.originalContent.orEmpty(), edit.newContent)
    }
    // These counts come from the same ops that DiffBody draws, so the header always agrees with
    // the diff shown.
    val inserts = ops.count { it is DiffOp.Insert }
    val deletes = ops.count { it is DiffOp.Delete }

    PanelCard(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                edit.filePath,
                modifier = Modifier.weight(1f),
                color = AiTheme.colors.textPrimary,
                style = AiTheme.type.codeSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = "+$inserts",
                color = AiTheme.colors.success.fg,
                style = AiTheme.type.codeSmall,
            )
            Spacer(Modifier.width(AiSpacing.xs))
            // The label uses a typographic minus sign, not an ASCII hyphen, so it matches the
            // width of the plus sign.
            Text(
                text = "−$deletes",
                color = AiTheme.colors.danger.fg,
                style = AiTheme.type.codeSmall,
            )
            StatusBadge(edit.status)
        }
        // A null, empty or whitespace-only rationale adds no caption and no spacer.
        edit.rationale?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(AiSpacing.xs))
            Text(it, color = AiTheme.colors.textSecondary, style = AiTheme.type.caption)
        }
        Spacer(Modifier.height(6.dp))
        DiffBody(ops)
        // Applied and Reverted cards still show their diff but offer no actions, so an edit can't
        // be applied or reverted twice from here.
        if (edit.status == PendingEdit.Status.Pending) {
            Spacer(Modifier.height(AiSpacing.sm))
            Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                PrimaryButton(
                    text = "Apply",
                    onClick = onApply,
                    icon = Icons.Default.Check,
                    size = AiButtonSize.Compact,
                )
                SecondaryButton(
                    text = "Revert",
                    onClick = onRevert,
                    icon = Icons.Default.Close,
                    size = AiButtonSize.Compact,
                )
            }
        }
    }
}

/**
 * Maps each status to a pill label and tone. The leading spacer is part of the badge so it keeps
 * its gap from the deletion count.
 */
@Composable
private fun StatusBadge(status: PendingEdit.Status) {
    val (label, aiStatus) = when (status) {
        PendingEdit.Status.Pending -> "Pending" to AiStatus.Warning
        PendingEdit.Status.Applied -> "Applied" to AiStatus.Success
        PendingEdit.Status.Reverted -> "Reverted" to AiStatus.Danger
    }
    Spacer(Modifier.width(6.dp))
    StatusPill(text = label, status = aiStatus)
}

/**
 * Draws the diff in a bordered box limited to 280dp tall, with its own scroll so long diffs don't
 * stretch the card.
 */
@Composable
private fun DiffBody(ops: List<DiffOp>) {
    val colors = AiTheme.colors
    // Keyed on ops and the theme colors, so a theme change rebuilds the styled string while an
    // unchanged diff is reused.
    val annotated = remember(ops, colors) {
        renderDiff(ops, colors.success.fg, colors.success.bg, colors.danger.fg, colors.danger.bg)
    }
    // Lets the user select and copy the diff text. The copied text includes the two-character
    // prefixes.
    SelectionContainer {
        Surface(
            color = AiTheme.colors.panelAlt,
            border = BorderStroke(AiRadius.hairline, AiTheme.colors.borderSubtle),
            modifier = Modifier.fillMaxWidth().heightIn(max = 280.dp).clip(RoundedCornerShape(AiRadius.sm)),
        ) {
            Column(
                Modifier.verticalScroll(rememberScrollState())
                    .padding(6.dp),
            ) {
                Text(annotated, style = AiTheme.type.codeSmall)
            }
        }
    }
}

/**
 * Builds an [AnnotatedString] for the diff. Added rows get the added
 * color and wash plus a `+` sigil; removed rows the removed color and
 * wash plus a `-`; unchanged rows are indented by two spaces.
 */
private fun renderDiff(
    ops: List<DiffOp>,
    addedColor: Color,
    addedWash: Color,
    removedColor: Color,
    removedWash: Color,
): AnnotatedString = buildAnnotatedString {
    val addedStyle = SpanStyle(color = addedColor, background = addedWash)
    val removedStyle = SpanStyle(color = removedColor, background = removedWash)
    // Each op adds exactly one newline-terminated row, so empty ops give an empty string. For
    // example, Equal "a", Delete "b", Insert "c" gives "  a\n- b\n+ c\n" with the last two rows
    // styled.
    for (op in ops) {
        when (op) {
            is DiffOp.Equal -> append("  " + op.text + "\n")
            is DiffOp.Insert -> withStyle(addedStyle) { append("+ " + op.text + "\n") }
            is DiffOp.Delete -> withStyle(removedStyle) { append("- " + op.text + "\n") }
        }
    }
}
