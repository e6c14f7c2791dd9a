/*
 * Renders a read-only, scrollable line diff between an optional original text and a proposed new
 * text. The public composable turns both texts into a flat list of line ops with diffLines, groups
 * them with hunksFromOps, and builds a map from op index to hunk. It then draws a header with
 * insert, delete and hunk counts, followed by one DiffLineRow per op, giving the apply button only
 * to the row that starts a hunk. DiffLineRow picks the background, prefix marker and colors for
 * each op kind through DiffRowStyle. Changes are left to the caller through onApplyHunk and
 * onRejectEdit.
 */
package com.seldaro.ai.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.seldaro.ai.agent.DiffHunk
import com.seldaro.ai.agent.hunksFromOps
import com.seldaro.ai.util.DiffOp
import com.seldaro.ai.util.diffLines

/**
 * Inline diff viewer.
 *
 *   - Monospace text
 *   - Tinted rows for inserted / deleted lines
 *   - Left gutter with an apply action on the first line of each hunk
 *   - Header with change counts and a reject button
 *
 * This composable doesn't mutate anything itself. It diffs
 * `originalContent` against `newContent` and reports user actions
 * through `onApplyHunk` (with the hunk index) and `onRejectEdit`.
 */
@Composable
fun InlineDiffOverlay(
    originalContent: String?,
    newContent: String,
    onApplyHunk: (hunkIndex: Int) -> Unit,
    onRejectEdit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A null original is diffed as an empty string. The ops are recomputed only when either input
    // changes, and the hunks and map below are keyed off them in a chain.
    val ops = remember(originalContent, newContent) {
        diffLines(originalContent ?: "", newContent)
    }
    // Map each op index to its hunk so the per-row lookup is O(1).
    val hunks: List<DiffHunk> = remember(ops) { hunksFromOps(ops) }
    // If an op index appears in more than one hunk's opIndices, the hunk iterated later overwrites
    // the earlier entry. Ops that belong to no hunk have no entry, so the row lookup returns null.
    val hunkByOp: Map<Int, DiffHunk> = remember(hunks) {
        val map = HashMap<Int, DiffHunk>()
        for (h in hunks) for (idx in h.opIndices) map[idx] = h
        map
    }

    Surface(
        modifier = modifier,
        color = MaterialTheme.colorScheme.background,
    ) {
        Box(Modifier.fillMaxSize()) {
            // The selection container wraps every row, so the user can select and copy text across
            // many lines in one drag while the buttons stay clickable.
            SelectionContainer {
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(vertical = 8.dp),
                ) {
                    // Header bar
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.surfaceContainerLow)
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "Proposed change",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // These counts are not remembered and are recounted on every recomposition
                        // of the header. For example, two Insert ops and one Delete op grouped
                        // into a single hunk read "+2 −1 · 1 hunk(s)".
                        val added = ops.count { it is DiffOp.Insert }
                        val removed = ops.count { it is DiffOp.Delete }
                        Text(
                            "+$added −$removed · ${hunks.size} hunk(s)",
                            style = MaterialTheme.typography.labelSmall,
                            fontFamily = FontFamily.Monospace,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.width(8.dp))
                        // The reject handler is passed straight through and takes no arguments.
                        // Unlike apply, it acts on the whole edit rather than on one hunk.
                        IconButton(
                            onClick = onRejectEdit,
                            modifier = Modifier.size(28.dp),
                        ) {
                            Icon(
                                Icons.Filled.Close,
                                contentDescription = "Reject",
                                tint = MaterialTheme.colorScheme.error,
                                modifier = Modifier.size(16.dp),
                            )
                        }
                    }

                    // Walk the flat ops list and show the apply action
                    // in the gutter of the first line of each hunk.
                    ops.forEachIndexed { index, op ->
                        val hunk = hunkByOp[index]
                        // A row counts as a hunk start only when its index equals the first entry
                        // of that hunk's opIndices. For a hunk with opIndices [3, 4, 5], only row
                        // 3 gets the button. A row with no hunk is never a start.
                        val isHunkStart = hunk != null && hunk.opIndices.firstOrNull() == index
                        // The callback is keyed on the hunk and the handler, so a new lambda is
                        // built only when one of them changes. For a null hunk it does nothing,
                        // and such rows never show the button anyway.
                        val onApplyCb = remember(hunk, onApplyHunk) {
                            { if (hunk != null) onApplyHunk(hunk.index) }
                        }
                        DiffLineRow(
                            op = op,
                            showApply = isHunkStart,
                            onApply = onApplyCb,
                        )
                    }
                }
            }
        }
    }
}

/**
 * One row of the diff viewer. Colored per op kind; equal lines
 * have a transparent background.
 */
@Composable
private fun DiffLineRow(
    op: DiffOp,
    showApply: Boolean,
    onApply: () -> Unit,
) {
    // The data class is destructured in declaration order. The when has no else branch, so it must
    // cover every DiffOp subtype. Equal rows use a blank prefix in the outline color.
    val (bg, prefixChar, prefixColor, text) = when (op) {
        is DiffOp.Equal -> DiffRowStyle(
            Color.Transparent, " ",
            MaterialTheme.colorScheme.outline, op.text,
        )
        is DiffOp.Insert -> DiffRowStyle(
            InsertLineBg, "+", InsertGutter, op.text,
        )
        is DiffOp.Delete -> DiffRowStyle(
            DeleteLineBg, "−", DeleteGutter, op.text,
        )
    }
    Row(
        Modifier
            .fillMaxWidth()
            .background(bg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Hunk action gutter — only on the first line of a hunk.
        Box(
            Modifier.width(26.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The surrounding 26dp box is drawn even when empty. This keeps the prefix and text
            // columns aligned across rows with and without a button.
            if (showApply) {
                IconButton(
                    onClick = onApply,
                    modifier = Modifier.size(22.dp),
                ) {
                    Icon(
                        Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        contentDescription = "Apply hunk",
                        tint = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.size(14.dp),
                    )
                }
            }
        }
        Text(
            text = prefixChar,
            color = prefixColor,
            fontSize = 11.sp,
            style = MaterialTheme.typography.bodySmall.copy(
                fontFamily = FontFamily.Monospace,
            ),
            modifier = Modifier.width(14.dp),
        )
        // The weight fills whatever width is left after the 26dp gutter and 14dp prefix. Long
        // lines therefore wrap inside that space instead of widening the row.
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 11.sp,
            style = MaterialTheme.typography.bodySmall.copy(
                fontFamily = FontFamily.Monospace,
            ),
            modifier = Modifier
                .weight(1f)
                .padding(end = 8.dp),
        )
    }
}

/**
 * Bundles the four per-kind values so the when expression yields a single value that can be
 * destructured.
 */
private data class DiffRowStyle(
    val background: Color,
    val prefixChar: String,
    val prefixColor: Color,
    val text: String,
)

/**
 * Translucent tints for changed line backgrounds, opaque colors for
 * the gutter markers.
 */
private val InsertLineBg = Color(0x332E7D32)
private val DeleteLineBg = Color(0x33C62828)
/**
 * The gutter colors are internal, unlike the line backgrounds, so other code in the same module
 * can refer to them.
 */
internal val InsertGutter = Color(0xFF2E7D32)
internal val DeleteGutter = Color(0xFFC62828)
