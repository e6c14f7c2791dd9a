/*
 * Shows code metrics for indexed directories. A LaunchedEffect is keyed on the selected directory
 * and a retry counter. It loads the directory list, a project summary and per-file metrics from
 * the repository into remembered state, and the layout below renders only from that state. The
 * header chips change `selectedDirectoryId`, where null means all directories, and the error
 * banner's retry bumps `retryTrigger`; either change restarts the same load. The body shows one of
 * four views in a fixed priority: loading, error, empty or data.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.FileMetricsResult
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.model.ProjectMetricsSummary
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.MetricStat
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlinx.coroutines.isActive
import kotlin.coroutines.cancellation.CancellationException

@Composable
fun MetricsDashboardScreen(repository: AppDataRepository) {
    val scope = rememberCoroutineScope()
    // Stays null until a load succeeds; a null summary or one with zero files selects the
    // empty-message branch below.
    var summary by remember { mutableStateOf<ProjectMetricsSummary?>(null) }
    var fileMetrics by remember { mutableStateOf<List<FileMetricsResult>>(emptyList()) }
    var directories by remember { mutableStateOf<List<IndexedDirectory>>(emptyList()) }
    // Passed unchanged to both repository metric calls, so null asks for totals across every
    // directory.
    var selectedDirectoryId by remember { mutableStateOf<Long?>(null) }
    // Starts true so the first frame shows the spinner instead of the "No metrics" message before
    // the effect has run.
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Only an effect key. Incrementing it changes the key and reruns the load even when the
    // directory selection has not changed.
    var retryTrigger by remember { mutableStateOf(0) }

    // Active project selector; a new selection reloads the metrics below.
    ActiveProjectScope(
        directories = directories,
        onScope = { selectedDirectoryId = it }
    )

    // A change to either key cancels the running block and starts a new one. The directory list is
    // fetched again on every run, so a retry also refreshes the chips.
    LaunchedEffect(selectedDirectoryId, retryTrigger) {
        isLoading = true
        try {
            // The three fetches run in sequence. If a later one throws, the values already
            // assigned stay in place and the rest keep their previous contents; for example, a
            // failing summary call still updates `directories` but leaves the old `fileMetrics`.
            directories = repository.fetchAllDirectories()
            summary = repository.getMetricsSummary(selectedDirectoryId)
            fileMetrics = repository.getAllFileMetrics(selectedDirectoryId)
            // Cleared only after all three fetches succeed, so the error view stays until a
            // complete reload gets through.
            errorMessage = null
        } catch (e: CancellationException) {
            // Rethrown so a load replaced by a newer key really stops, instead of falling into the
            // generic handler below and recording the cancellation as an error.
            throw e
        } catch (e: Exception) {
            // An exception without a message sets this to null, so no banner appears and the view
            // falls through to the empty or data branch.
            errorMessage = e.message
        } finally {
            // Runs on success and on failure, so the spinner never stays up after an attempt ends.
            // A cancelled run leaves it to the load that replaced it.
            if (isActive) isLoading = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(AiSpacing.xl),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        PageHeader(
            title = "Code Metrics",
            subtitle = "Size, complexity, and parser coverage for indexed code",
            actions = {
                if (directories.isNotEmpty()) {
                    Text(
                        "Directory:",
                        style = AiTheme.type.caption,
                        color = AiTheme.colors.textSecondary
                    )
                    // Marked selected when no directory is chosen. Clicking it sets the effect key
                    // back to null, which reloads the all-directories totals.
                    FilterChip(
                        selected = selectedDirectoryId == null,
                        onClick = { selectedDirectoryId = null },
                        label = { Text("All", style = AiTheme.type.caption) }
                    )
                    // Each chip compares its own id with the selection. Clicking the chip that is
                    // already selected writes the same value, which changes no state and starts no
                    // reload.
                    directories.forEach { dir ->
                        FilterChip(
                            selected = selectedDirectoryId == dir.id,
                            onClick = { selectedDirectoryId = dir.id },
                            label = {
                                Text(
                                    dir.name,
                                    style = AiTheme.type.caption
                                )
                            }
                        )
                    }
                }
            }
        )

        // Branch order matters. Loading is checked first, so a retry shows the spinner rather than
        // the old error, and an error is shown before an empty or partial summary is treated as
        // "no metrics".
        when {
            isLoading -> {
                LoadingState(label = "Computing metrics…")
            }
            errorMessage != null -> {
                ErrorBanner(
                    message = errorMessage!!,
                    onRetry = { retryTrigger++ }
                )
            }
            // Because of short-circuiting, `summary!!` is only evaluated when summary is non-null.
            // The `!!` is needed since a delegated `var` cannot be smart-cast.
            summary == null || summary!!.totalFiles == 0 -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "No metrics available. Index a directory first.",
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            }
            else -> {
                // --- Summary Cards Row ---
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each card gets `weight(1f)`, so the six cards split the row width equally.
                    MetricCard("Files", "${summary!!.totalFiles}", Modifier.weight(1f))
                    MetricCard("Total LOC", "${summary!!.totalLines}", Modifier.weight(1f))
                    MetricCard("Code Lines", "${summary!!.totalCodeLines}", Modifier.weight(1f))
                    MetricCard("Comments", "${summary!!.totalCommentLines}", Modifier.weight(1f))
                    MetricCard("Functions", "${summary!!.totalFunctions}", Modifier.weight(1f))
                    MetricCard("Classes", "${summary!!.totalClasses}", Modifier.weight(1f))
                }

                Spacer(modifier = Modifier.height(AiSpacing.sm))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
                    verticalAlignment = Alignment.Top
                ) {
                    // Truncates to one decimal rather than rounding: 3.47 × 10 = 34.7, `toLong`
                    // gives 34, and dividing by 10.0 shows 3.4.
                    MetricCard(
                        "Avg Complexity",
                        "${((summary!!.avgComplexity * 10).toLong() / 10.0)}",
                        Modifier.weight(1f)
                    )
                    MetricCard(
                        "Max Complexity",
                        "${summary!!.maxComplexity}",
                        Modifier.weight(1f)
                    )
                    // The ratio is computed in tenths of a percent and then truncated. For 250
                    // comment lines out of 1200, 250 / 1200 × 1000 = 208.33, `toLong` gives 208,
                    // and dividing by 10.0 shows "20.8%". The zero check stops 0/0 from producing
                    // NaN.
                    MetricCard(
                        "Comment Ratio",
                        if (summary!!.totalLines > 0) "${((summary!!.totalCommentLines.toDouble() / summary!!.totalLines * 1000).toLong() / 10.0)}%" else "0%",
                        Modifier.weight(1f)
                    )
                    MetricCard(
                        "Blank Lines",
                        "${summary!!.totalBlankLines}",
                        Modifier.weight(1f)
                    )
                }

                Spacer(modifier = Modifier.height(AiSpacing.lg))

                // --- Per-File Metrics Table ---
                SectionLabel("Per-File Metrics")
                Spacer(modifier = Modifier.height(AiSpacing.sm))

                // The header weights (3, 0.7 and four × 0.5) match the weights in each data row,
                // so the headers line up over their columns.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(AiTheme.colors.panelAlt)
                        .padding(horizontal = AiSpacing.md, vertical = AiSpacing.sm)
                ) {
                    // The header names its six columns in the same order as the Text and Badge
                    // cells in each row below.
                    Text("File", modifier = Modifier.weight(3f), style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
                    Text("Lang", modifier = Modifier.weight(0.7f), style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
                    Text("LOC", modifier = Modifier.weight(0.5f), style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
                    Text("Code", modifier = Modifier.weight(0.5f), style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
                    Text("Cmplx", modifier = Modifier.weight(0.5f), style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
                    Text("Funcs", modifier = Modifier.weight(0.5f), style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
                }

                LazyColumn(
                    modifier = Modifier.fillMaxSize()
                ) {
                    // No item key is given, so rows are tracked by their position in
                    // `fileMetrics`.
                    items(fileMetrics) { fm ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = AiSpacing.md, vertical = AiSpacing.xs)
                                .border(1.dp, AiTheme.colors.borderSubtle, RoundedCornerShape(0.dp)),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Only the text after the last "/" is shown. Files with the same name
                            // in different folders look identical, and a path with no "/" is shown
                            // whole.
                            Text(
                                fm.filePath.substringAfterLast("/"),
                                modifier = Modifier.weight(3f),
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // The Box takes the column weight, so the Badge inside keeps its own
                            // size and does not stretch across the cell.
                            Box(modifier = Modifier.weight(0.7f)) {
                                Badge(
                                    containerColor = AiTheme.colors.panelAlt,
                                    contentColor = AiTheme.colors.textPrimary
                                ) {
                                    // A null language shows an empty badge, and longer names are
                                    // cut to six characters, so "javascript" shows as "javasc".
                                    Text((fm.language ?: "").take(6), style = MaterialTheme.typography.labelSmall)
                                }
                            }
                            Text(
                                "${fm.totalLines}",
                                modifier = Modifier.weight(0.5f),
                                style = MaterialTheme.typography.bodySmall,
                                textAlign = TextAlign.End
                            )
                            // Code lines use the accent colour so they stand apart from the total
                            // line count beside them.
                            Text(
                                "${fm.codeLines}",
                                modifier = Modifier.weight(0.5f),
                                style = MaterialTheme.typography.bodySmall,
                                textAlign = TextAlign.End,
                                color = AiTheme.colors.accent
                            )
                            // Values above 15 get the warning colour. A complexity of exactly 15
                            // still counts as success.
                            Text(
                                "${fm.cyclomaticComplexity}",
                                modifier = Modifier.weight(0.5f),
                                style = MaterialTheme.typography.bodySmall,
                                textAlign = TextAlign.End,
                                color = if (fm.cyclomaticComplexity > 15) AiTheme.colors.warning.fg else AiTheme.colors.success.fg
                            )
                            // The function count is right-aligned like the other numeric columns,
                            // so digits line up down the table.
                            Text(
                                "${fm.functionCount}",
                                modifier = Modifier.weight(0.5f),
                                style = MaterialTheme.typography.bodySmall,
                                textAlign = TextAlign.End
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Holds no state. The caller's modifier is passed to PanelCard, so the row's `weight(1f)` sizes
 * the whole card, and the label and value text are shown exactly as the caller formatted them.
 */
@Composable
private fun MetricCard(label: String, value: String, modifier: Modifier = Modifier) {
    PanelCard(
        modifier = modifier,
        contentPadding = PaddingValues(AiSpacing.md)
    ) {
        MetricStat(
            label = label,
            value = value
        )
    }
}
