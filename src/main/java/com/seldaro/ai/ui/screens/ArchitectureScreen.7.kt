package com.seldaro.ai.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FilterAltOff
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.model.DeadCodeResult
import com.seldaro.ai.platform.rememberClipboardCopy
import com.seldaro.ai.ui.components.EmptyStateView
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Applied to both icon buttons so each stays at least 44dp square.
 */
private val MinTapTarget = 44.dp

private enum class ArchTab(val label: String) {
    Overview("Overview"), Chat("Chat & Onboard"), DeadCode("Dead Code"),
}

@Composable
private fun DeadCodeView(results: List<DeadCodeResult>, onCsvCopied: () -> Unit) {
    val copy = rememberClipboardCopy()
    // Null means no kind filter, which the "All" chip shows as selected.
    var kindFilter by remember { mutableStateOf<String?>(null) }
    var symbolQuery by remember { mutableStateOf("") }
    var groupByFile by remember { mutableStateOf(false) }

    // Built from the unfiltered results so every kind chip stays visible after a filter is chosen;
    // sorted to keep chip order stable between recompositions.
    val allKinds = remember(results) { results.map { it.kind }.distinct().sorted() }
    val filtered =
        remember(results, kindFilter, symbolQuery) {
            // A result must pass both tests. A blank query matches everything; otherwise the query
            // is a case-insensitive substring of the symbol name, so "get" matches "getUser" and
            // "forgetAll".
            results.filter { result ->
                (
                    kindFilter ==
                        null ||
                        result.kind == kindFilter
                ) &&
                    (symbolQuery.isBlank() || result.symbolName.contains(symbolQuery, ignoreCase = true))
            }
        }
    // Counts come from the full results, not the filtered list, so the banner and chip counts stay
    // fixed while the search or kind filter narrows the list.
    val countByKind = remember(results) { results.groupingBy { it.kind }.eachCount() }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.md),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val warning = AiTheme.colors.warning
            Surface(
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(AiRadius.md),
                color = warning.bg,
                border = BorderStroke(AiRadius.hairline, warning.border),
            ) {
                Row(
                    modifier =
                        Modifier.padding(
                            horizontal = AiSpacing.lg,
                            vertical = AiSpacing.md,
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Default.Warning,
                        contentDescription = "Unused code",
                        tint = warning.fg,
                    )
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text(
                            text = "Clean up ${results.size} unused ${if (results.size == 1) "symbol" else "symbols"}",
                            color = AiTheme.colors.textPrimary,
                            style = AiTheme.type.bodyStrong,
                        )
                        // Empty only when there are no results, so the breakdown line is skipped
                        // instead of showing blank text.
                        if (countByKind.isNotEmpty()) {
                            Text(
                                text =
                                    countByKind.entries
                                        .sortedByDescending { it.value }
                                        .joinToString(" · ") { "${it.key}: ${it.value}" },
                                color = AiTheme.colors.textSecondary,
                                style = AiTheme.type.caption,
                            )
                        }
                    }
                }
            }
            FilledTonalIconButton(
                onClick = {
                    copy(
                        deadCodeResultsToCsv(filtered),
                        "dead-code.csv",
                        FileKind.Csv,
                    )
                    onCsvCopied()
                },
                modifier = Modifier.size(MinTapTarget),
            ) {
                Icon(Icons.Default.IosShare, contentDescription = "Copy as CSV")
            }
            // Grouping toggle
            FilledTonalIconButton(
                onClick = { groupByFile = !groupByFile },
                modifier = Modifier.size(MinTapTarget),
            ) {
                Icon(
                    imageVector = if (groupByFile) Icons.Default.Folder else Icons.AutoMirrored.Filled.List,
                    contentDescription = if (groupByFile) "Switch to flat view" else "Group by file",
                )
            }
        }

        // Symbol-name search
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = symbolQuery,
                onValueChange = { symbolQuery = it },
                modifier = Modifier.weight(1f),
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                label = { Text("Filter by symbol name…") },
                singleLine = true,
            )
        }

        // Kind filter chip row
        if (allKinds.isNotEmpty()) {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                FilterChip(
                    selected = kindFilter == null,
                    onClick = { kindFilter = null },
                    label = { Text("All") },
                )
                allKinds.forEach { kind ->
                    FilterChip(
                        selected = kindFilter == kind,
                        onClick = { kindFilter = if (kindFilter == kind) null else kind },
                        label = { Text("$kind (${countByKind[kind] ?: 0})") },
                    )
                }
            }
        }

        // An empty list has two causes. No results at all is the all-clear state. Results hidden
        // by the filters get a reset action instead.
        if (filtered.isEmpty()) {
            if (results.isEmpty()) {
                // Nothing was found at all.
                EmptyStateView(
                    "All clear — no unreferenced symbols",
                    "Every symbol in this directory has at least one reference.",
                    Icons.Default.CheckCircle,
                )
            } else {
                // Filters are hiding results; offer a one-tap reset.
                EmptyStateView(
                    "No results match your filters",
                    "There are unused symbols here — try widening the filter.",
                    Icons.Default.FilterAltOff,
                    action = {
                        GhostButton(
                            "Clear filters",
                            onClick = {
                                symbolQuery = ""
                                kindFilter = null
                            },
                        )
                    },
                )
            }
        } else {
            if (groupByFile) {
                // groupBy keeps the filtered order inside each file; only the file headers are
                // sorted.
                val grouped = filtered.groupBy { it.relativePath }
                val files = grouped.keys.sorted()
                LazyColumn(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                    files.forEach { file ->
                        val rows = grouped.getValue(file)
                        // The "header:" prefix keeps header keys apart from the row keys, which
                        // start with the file path.
                        item(key = "header:$file") {
                            Row(
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(top = AiSpacing.sm, bottom = AiSpacing.xs),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(
                                    Icons.Default.Description,
                                    contentDescription = "File group",
                                    modifier = Modifier.size(14.dp),
                                    tint = AiTheme.colors.accent,
                                )
                                Spacer(Modifier.width(6.dp))
                                Text(
                                    text = file,
                                    color = AiTheme.colors.accent,
                                    style = AiTheme.type.codeSmall,
                                )
                                Spacer(Modifier.width(6.dp))
                                Text(
                                    text = "(${rows.size})",
                                    color = AiTheme.colors.textSecondary,
                                    style = AiTheme.type.caption,
                                )
                            }
                        }
                        // Keys combine path, symbol and line so a row keeps its identity when
                        // filtering shifts its index.
                        items(
                            rows.size,
                            key = { i ->
                                val r = rows[i]; "$file:${r.symbolName}:${r.lineNumber}"
                            },
                        ) { index ->
                            DeadCodeResultRow(rows[index])
                        }
                    }
                }
            } else {
                // The flat list uses tighter spacing than the grouped list, which has headers to
                // separate files.
                LazyColumn(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                    items(
                        filtered.size,
                        key = { i ->
                            val r = filtered[i]; "${r.relativePath}:${r.symbolName}:${r.lineNumber}"
                        },
                    ) { index ->
                        DeadCodeResultRow(filtered[index])
                    }
                }
            }
        }
    }
}

@Composable
private fun DeadCodeResultRow(result: DeadCodeResult) {
    // Shows symbol name, path and kind. The line number is used only in list keys and is not
    // displayed.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(AiRadius.xs),
        color = AiTheme.colors.surfaceElevated,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = AiSpacing.md, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = result.symbolName,
                    color = AiTheme.colors.textPrimary,
                    style = AiTheme.type.bodyStrong,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    text = result.relativePath,
                    color = AiTheme.colors.textSecondary,
                    style = AiTheme.type.codeSmall,
                )
            }
            StatChip(result.kind)
        }
    }
}
