/*
 * Shows a navigable outline of one file's symbols. OutlinePanel loads the entries for a path off
 * the main thread, groups them by kind in a fixed order and lists each group under a header.
 * OutlineItem draws one entry with a kind-based icon, its name, a shortened signature and its line
 * number. Both state holders are keyed on the path, so switching files resets the list and the
 * loading flag before the new load starts. Tapping a row hands the entry's line number to the
 * caller, and rows without a number do nothing.
 */
package com.seldaro.ai.ui.screens.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Label
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.Functions
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.FileStructureEntry
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ui.component.premium.seldaroPress

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Symbol navigator. Loads the [FileStructureEntry] list for [fullPath] and
 * renders it grouped by kind. Tapping a row fires [onJumpToLine].
 *
 * Data loading runs in a `LaunchedEffect` keyed on `fullPath`; a failed load
 * shows an empty list.
 */
@Composable
internal fun OutlinePanel(
    fullPath: String,
    repository: AppDataRepository,
    onJumpToLine: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AiTheme.colors
    // Keying remember on fullPath means a new path starts from an empty list, so the previous
    // file's symbols never show while the next one loads.
    var entries by remember(fullPath) { mutableStateOf<List<FileStructureEntry>>(emptyList()) }
    var isLoading by remember(fullPath) { mutableStateOf(true) }
    // A change of fullPath cancels the running effect and starts a new one. runCatching turns a
    // thrown load into an empty list, so a failure shows "No symbols" rather than an error.
    LaunchedEffect(fullPath) {
        isLoading = true
        // The repository call runs on Dispatchers.Default. The result is assigned back to the
        // state only after the withContext block returns.
        entries = withContext(Dispatchers.Default) {
            runCatching { repository.getFileStructure(fullPath) }.getOrElse { emptyList() }
        }
        isLoading = false
    }
    // Groups ordered: types first, then functions, then properties, then anything else.
    val groups = remember(entries) {
        // The key is the exact kind string, but ranking lowercases it, so "Class" and "class"
        // become two separate groups that both rank 0. groupBy keeps the order of first
        // appearance, and sortedBy is stable, so equal ranks keep that order. For example, kinds
        // fun, val, class come out as class, fun, val.
        entries.groupBy { it.kind }.entries.sortedBy { (kind, _) ->
            when (kind.lowercase()) {
                "class", "interface", "enum", "object", "abstract_class", "sealed_class", "data_class", "companion_object" -> 0
                "fun", "function" -> 1
                "val", "var", "property" -> 2
                else -> 3
            }
        }
    }

    Column(modifier = modifier.background(colors.panel)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = AiSpacing.xs),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.AccountTree, null, modifier = Modifier.size(12.dp), tint = colors.textTertiary)
            Text("OUTLINE", color = colors.textTertiary, style = AiTheme.type.overline)
        }
        HorizontalDivider(color = colors.borderSubtle)
        when {
            // The loading check comes before the empty check, so the initial empty list shows the
            // spinner instead of "No symbols".
            isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { LoadingState() }
            entries.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("No symbols", color = colors.textTertiary, style = AiTheme.type.caption)
            }
            else -> LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(vertical = AiSpacing.xs),
            ) {
                // Each group emits one header item followed by one row per entry. No keys are
                // given, so items are identified by their position.
                groups.forEach { (kind, items) ->
                    item {
                        // Underscores become spaces and only the first character is uppercased, so
                        // "sealed_class" is shown as "Sealed class".
                        Text(
                            text = kind.replace("_", " ").replaceFirstChar(Char::uppercaseChar),
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = AiSpacing.xs),
                            color = colors.textTertiary,
                            style = AiTheme.type.overline,
                        )
                    }
                    items(items) { entry ->
                        OutlineItem(entry = entry, onJumpToLine = onJumpToLine)
                    }
                }
            }
        }
    }
}

@Composable
private fun OutlineItem(entry: FileStructureEntry, onJumpToLine: (Int) -> Unit) {
    val colors = AiTheme.colors
    // This icon mapping is independent of the group ranking. For example, "enum" ranks with the
    // types but gets the dot icon, and any unlisted kind falls back to the Code icon.
    val icon = when (entry.kind.lowercase()) {
        "class", "abstract_class", "sealed_class", "data_class" -> Icons.Default.Layers
        "interface" -> Icons.Default.Dns
        "object", "companion_object", "enum" -> Icons.Default.FiberManualRecord
        "fun", "function" -> Icons.Default.Functions
        "val", "var", "property" -> Icons.AutoMirrored.Filled.Label
        else -> Icons.Default.Code
    }
    // The click handler uses let on the line number, so a null lineNumber makes the tap a no-op.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .seldaroPress(onClick = { entry.lineNumber?.let(onJumpToLine) })
            .padding(horizontal = 10.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The raw kind string doubles as the icon's content description.
        Icon(icon, entry.kind, modifier = Modifier.size(12.dp), tint = colors.accent)
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = entry.name,
                color = colors.textPrimary,
                style = AiTheme.type.caption,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A null or blank signature omits the second line entirely, so the row shows only the
            // name.
            entry.signature?.takeIf { it.isNotBlank() }?.let { sig ->
                Text(
                    text = if (sig.length > 38) sig.take(38) + "…" else sig,
                    color = colors.textTertiary,
                    style = AiTheme.type.codeSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The ":N" suffix appears only when a line number exists, matching the rows that respond
        // to a tap.
        if (entry.lineNumber != null) {
            Text(
                text = ":${entry.lineNumber}",
                color = colors.textTertiary,
                style = AiTheme.type.codeSmall,
            )
        }
    }
}
