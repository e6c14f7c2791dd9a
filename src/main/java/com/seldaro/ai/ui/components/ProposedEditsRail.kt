/*
 * Renders a panel of an agent's proposed file edits, and lets the user apply, reject or open each
 * one, or apply or reject them all at once. ProposedEditsRail keeps only the edits whose status is
 * Pending and shows their count. It hands each of those edits to ProposedEditRow, which diffs the
 * original content against the new content line by line and shows how many lines were inserted and
 * deleted. Neither composable changes any edit itself; every button only calls back with an edit
 * id, a file path or nothing, so the caller owns all state changes.
 */
package com.seldaro.ai.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.seldaro.ai.agent.PendingEdit
import com.seldaro.ai.util.DiffOp
import com.seldaro.ai.util.diffLines

// Diff token colors.
private val InsertColor = Color(0xFF2E7D32)
private val DeleteColor = Color(0xFFC62828)

/**
 * Edits in any status other than Pending are left out of both the list and the counts.
 * activeFilePath only decides which row is highlighted.
 */
@Composable
fun ProposedEditsRail(
    edits: List<PendingEdit>,
    activeFilePath: String?,
    onApply: (editId: String) -> Unit,
    onReject: (editId: String) -> Unit,
    onApplyAll: () -> Unit,
    onRejectAll: () -> Unit,
    onOpenFile: (filePath: String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Keyed on edits, so the filter runs again only when a different or unequal list arrives. For
    // example, three edits with one already applied give a count of 2 in the header and on the
    // Apply all button.
    val pending = remember(edits) { edits.filter { it.status == PendingEdit.Status.Pending } }

    Surface(
        modifier = modifier,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        tonalElevation = 2.dp
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(10.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Proposed edits",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    pending.size.toString(),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold
                )
            }
            // When nothing is pending, the bulk buttons and the list are replaced by a hint.
            if (pending.isEmpty()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    "No pending edits — the agent's proposed file changes appear here.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            } else {
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The bulk callbacks take no ids, so the caller chooses which edits they
                    // cover; the count in the label is just the filtered pending size.
                    Button(onClick = onApplyAll, modifier = Modifier.height(30.dp)) {
                        Icon(Icons.Default.Check, null, modifier = Modifier.size(13.dp))
                        Spacer(Modifier.width(4.dp))
                        Text("Apply all (${pending.size})", fontSize = 11.sp)
                    }
                    OutlinedButton(onClick = onRejectAll, modifier = Modifier.height(30.dp)) {
                        Text("Reject all", fontSize = 11.sp)
                    }
                }
                Spacer(Modifier.height(8.dp))
                HorizontalDivider()
                // The list is capped at 320dp high and scrolls past that, so a long batch of edits
                // cannot push the rest of the screen away.
                LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
                    // Keying rows by id keeps each row's remembered diff with its own edit when
                    // the list reorders. LazyColumn does not allow duplicate keys, so ids must be
                    // unique among the pending edits.
                    items(pending, key = { it.id }) { edit ->
                        val isActiveFile = edit.filePath == activeFilePath
                        ProposedEditRow(
                            edit = edit,
                            isActiveFile = isActiveFile,
                            onApply = { onApply(edit.id) },
                            onReject = { onReject(edit.id) },
                            onOpen = { onOpenFile(edit.filePath) }
                        )
                        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
                    }
                }
            }
        }
    }
}

@Composable
private fun ProposedEditRow(
    edit: PendingEdit,
    isActiveFile: Boolean,
    onApply: () -> Unit,
    onReject: () -> Unit,
    onOpen: () -> Unit
) {
    // A null originalContent is diffed as an empty string, so an edit that creates a file is
    // compared against no prior lines.
    val original = edit.originalContent ?: ""
    // The keys include both contents as well as the id, so the diff is recomputed if either
    // content changes while the id stays the same.
    val diff = remember(edit.id, edit.originalContent, edit.newContent) {
        diffLines(original, edit.newContent)
    }
    // The counts are taken again on each recomposition, but from the cached diff, so the line diff
    // itself is not repeated.
    val insertCount = diff.count { it is DiffOp.Insert }
    val deleteCount = diff.count { it is DiffOp.Delete }
    // Only the last path segment is shown: "src/app/Main.kt" becomes "Main.kt", and a path with no
    // '/' is shown whole.
    val fileName = edit.filePath.substringAfterLast('/')

    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Active-file indicator dot
            Box(modifier = Modifier.size(6.dp).padding(end = 0.dp), contentAlignment = Alignment.TopStart) {
                if (isActiveFile) {
                    Surface(modifier = Modifier.size(6.dp), shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.primary) {}
                }
            }
            Spacer(Modifier.width(6.dp))
            Text(
                fileName,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
                fontWeight = if (isActiveFile) FontWeight.SemiBold else FontWeight.Normal,
                fontFamily = FontFamily.Monospace,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // For example, two inserted lines and one deleted line read "+2 −1".
            Text(
                "+$insertCount −$deleteCount",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontFamily = FontFamily.Monospace
            )
        }
        // A null or blank rationale is skipped entirely, and a long one is cut to two lines.
        edit.rationale?.takeIf { it.isNotBlank() }?.let { rationale ->
            Text(
                rationale,
                modifier = Modifier.padding(top = 2.dp),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Each button only calls its lambda, which the rail has already bound to this edit's
            // id or path.
            Button(onClick = onApply, modifier = Modifier.height(28.dp)) {
                Text("Apply", fontSize = 10.sp)
            }
            OutlinedButton(onClick = onReject, modifier = Modifier.height(28.dp)) {
                Text("Reject", fontSize = 10.sp)
            }
            TextButton(onClick = onOpen, modifier = Modifier.height(28.dp)) {
                Text("Open", fontSize = 10.sp)
            }
        }
    }
}
