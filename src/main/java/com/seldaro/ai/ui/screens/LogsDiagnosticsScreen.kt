/*
 * Shows recent MCP tool-call records from McpMetrics flows as a filterable, exportable diagnostics
 * list. Level chips, a text search and a local "since" cutoff narrow the records into
 * displayedCalls. That one list drives the export menu, the empty state and a LazyColumn of
 * expandable cards. Each record's level is derived from its success flag and duration, so
 * filtering, colouring, text lines and CSV rows all go through deriveLogLevel. The autoScroll flag
 * is shared by an effect that jumps to the last item and a snapshotFlow watcher that turns
 * following back on once the list sits at its bottom.
 */
@file:OptIn(ExperimentalTime::class)

package com.seldaro.ai.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.seldaro.ai.mcp.McpMetrics
import com.seldaro.ai.mcp.McpMetricsSnapshot
import com.seldaro.ai.mcp.ToolCallRecord
import com.seldaro.ai.platform.LogLevel
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.rememberClipboardCopy
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.number
import kotlinx.datetime.toLocalDateTime

private const val TAG: String = "LogsDiagnosticsScreen"

/**
 * Minimum touch height or size shared by the header buttons, the auto-scroll row, each card and
 * the clear-search button.
 */
private val MinTapTarget: Dp = 44.dp

/**
 * Stateless apart from remembered UI state: records and totals come from the two McpMetrics flows,
 * and the filters and the Clear cutoff live only in this composition, so they reset when the
 * screen leaves composition.
 */
@Composable
fun LogsDiagnosticsScreen(
  mcpMetrics: McpMetrics,
  modifier: Modifier = Modifier
): Unit {
  // collectAsState recomposes this screen whenever the metrics object publishes a new recent-call
  // list or totals snapshot.
  val calls: List<ToolCallRecord> by mcpMetrics.recentCallsFlow.collectAsState()
  val metrics: McpMetricsSnapshot by mcpMetrics.metricsFlow.collectAsState()
  val listState: LazyListState = rememberLazyListState()
  val copyToClipboard: (String) -> Unit = rememberClipboardCopy()
  // Starts with every level selected so no record is hidden on first display.
  var selectedLevels: Set<LogLevel> by remember { mutableStateOf(LogLevel.entries.toSet()) }
  var searchQuery: String by remember { mutableStateOf("") }
  var autoScroll: Boolean by remember { mutableStateOf(true) }
  // Null means no cutoff; Clear sets it to the current epoch millis, and the filter below then
  // hides every record stamped at or before that instant.
  var sinceMs: Long? by remember { mutableStateOf(null) }
  var menuExpanded: Boolean by remember { mutableStateOf(false) }
  // Recomputed only when one of the four keys changes; the cutoff filter is strict, so a record
  // whose timestamp equals sinceMs is dropped. The query is lowercased once and compared against
  // the tool name, the error text and the duration digits, so "12" matches both 1200 ms and 312
  // ms; a blank or all-space query keeps every record.
  val displayedCalls: List<ToolCallRecord> = remember(calls, selectedLevels, searchQuery, sinceMs) {
    val q: String = searchQuery.lowercase()
    calls.filter(
      predicate = { sinceMs == null || it.timestamp > sinceMs!! }
    ).filter(predicate = { it.deriveLogLevel() in selectedLevels }
    ).filter(
      predicate = { searchQuery.isBlank()
        || it.toolName.lowercase().contains(other = q)
        || it.error?.lowercase()?.contains(other = q) == true
        || it.durationMs.toString().contains(other = q) }
    )
  }
  // Keyed on the list size and the flag, so it runs when filtered entries are added or removed or
  // when following is switched back on; with 10 entries it animates to index 9. A change in
  // contents that keeps the same size does not trigger it.
  LaunchedEffect(displayedCalls.size, autoScroll) {
    if (autoScroll && displayedCalls.isNotEmpty()) {
      listState.animateScrollToItem(index = displayedCalls.size - 1)
    }
  }
  // Resume following the tail once the list is scrolled to the bottom.
  LaunchedEffect(listState) {
    // canScrollForward is false when the last item is fully visible or the list cannot scroll, and
    // snapshotFlow emits only when that value changes.
    snapshotFlow(block = { listState.canScrollForward }
    ).collect(
      collector = object : FlowCollector<Boolean> {
        override suspend fun emit(value: Boolean) {
          // Only reaching the bottom turns following on; scrolling away emits true, which leaves
          // the flag untouched, so pausing happens only through the checkbox row.
          if (!value) {
            autoScroll = true
          }
        }
      }
    )
  }
  Column(
    modifier = modifier.fillMaxSize().padding(all = AiSpacing.xl),
    verticalArrangement = Arrangement.spacedBy(space = AiSpacing.md)
  ) {
    Row(
      modifier = Modifier.fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically
    ) {
      Column(
        modifier = Modifier.weight(weight = 1f),
        verticalArrangement = Arrangement.Top
      ) {
        Text(
          text = "Logs & Diagnostics",
          color = AiTheme.colors.textPrimary,
          style = AiTheme.type.title
        )
        Text(
          text = "Recent MCP tool call history and diagnostics.",
          color = AiTheme.colors.textSecondary,
          style = AiTheme.type.caption
        )
      }
      // The Box anchors the DropdownMenu to the Export button so the menu opens beneath it.
      Box {
        // Enabled only while the filtered list has entries; both export items copy displayedCalls,
        // so hidden records are never exported.
        SecondaryButton(
          text = "Export",
          onClick = { menuExpanded = true },
          modifier = Modifier.heightIn(min = MinTapTarget),
          enabled = displayedCalls.isNotEmpty(),
          icon = Icons.Default.FileDownload
        )
        DropdownMenu(
          expanded = menuExpanded,
          onDismissRequest = { menuExpanded = false }
        ) {
          // Lines are joined with newline separators, so the copied text has no trailing newline.
          DropdownMenuItem(
            text = { Text(text = "Copy as text") },
            onClick = {
              copyToClipboard(displayedCalls.joinToString(separator = "\n") { it.toLogLine() })
              Logger.i(tag = TAG, message = "Copied ${displayedCalls.size} log lines as text")
              menuExpanded = false
            },
            leadingIcon = { Icon(imageVector = Icons.Default.ContentCopy, contentDescription = null) }
          )
          // The header columns follow the field order written by toCsvRow, and appendLine ends
          // every row, including the last, with a newline.
          DropdownMenuItem(
            text = { Text(text = "Copy as CSV") },
            onClick = {
              val sb: StringBuilder = StringBuilder(
                "timestamp,level,tool,duration_ms,success,token_estimate,error\n"
              )
              for (record: ToolCallRecord in displayedCalls) {
                sb.appendLine(value = record.toCsvRow())
              }
              copyToClipboard(sb.toString())
              Logger.i(tag = TAG, message = "Exported ${displayedCalls.size} log lines as CSV")
              menuExpanded = false
            },
            leadingIcon = { Icon(imageVector = Icons.Default.FileDownload, contentDescription = null) }
          )
        }
      }
      Spacer(Modifier.width(width = AiSpacing.xs))
      // Removes nothing from McpMetrics: it only moves the local cutoff, so later records still
      // appear while the summary chips keep counting everything.
      GhostButton(
        text = "Clear",
        onClick = {
          sinceMs = Clock.System.now().toEpochMilliseconds()
          Logger.i(
            tag = TAG,
            message = "Cleared local log view (global MCP metrics untouched)"
          )
        },
        modifier = Modifier.heightIn(min = MinTapTarget),
        enabled = displayedCalls.isNotEmpty(),
        icon = Icons.Default.DeleteSweep
      )
    }
    // These chips read the metrics snapshot rather than displayedCalls, so level filters, search
    // and Clear do not change their numbers.
    Row(
      horizontalArrangement = Arrangement.spacedBy(space = AiSpacing.md),
      verticalAlignment = Alignment.Top
    ) {
      LogSummaryChip(
        label = "Total: ${metrics.totalCalls}",
        color = AiTheme.colors.textSecondary
      )
      LogSummaryChip(
        label = "Success: ${metrics.totalSuccesses}",
        color = AiTheme.colors.success.fg
      )
      // The failure count turns red only when at least one call has failed.
      val failures = metrics.totalFailures
      LogSummaryChip(
        label = "Failures: $failures",
        color = (if (failures > 0) AiTheme.colors.danger.fg else AiTheme.colors.textSecondary)
      )
    }
    // Toggling removes or adds a single level; deselecting all of them yields an empty list and
    // the empty state.
    LogLevelFilterRow(
      enabledLevels = selectedLevels,
      onToggle = { level: LogLevel ->
        selectedLevels = (if (level in selectedLevels) selectedLevels - level else selectedLevels + level)
      }
    )
    Column(verticalArrangement = Arrangement.spacedBy(space = 4.dp)) {
      LogSearchField(
        query = searchQuery,
        onQueryChange = { searchQuery = it }
      )
      // The total counts every collected record, including ones hidden by the cutoff, e.g. "3 of
      // 20 entries" after a Clear.
      Text(
        text = "${displayedCalls.size} of ${calls.size} entries",
        style = AiTheme.type.caption,
        color = AiTheme.colors.textSecondary,
        modifier = Modifier.padding(start = AiSpacing.xs)
      )
    }
    // The whole row flips the flag, and the checkbox shows the inverse, so checked means paused.
    Row(
      modifier = Modifier.heightIn(min = MinTapTarget).clickable(onClick = { autoScroll = !autoScroll }),
      verticalAlignment = Alignment.CenterVertically
    ) {
      // Checked means auto-scroll is paused.
      Checkbox(
        checked = !autoScroll,
        onCheckedChange = { autoScroll = !it }
      )
      Spacer(Modifier.width(width = 4.dp))
      Text(
        text = (if (autoScroll) "Following tail — toggle to pause auto-scroll" else "Auto-scroll paused — scroll to bottom to resume"),
        style = AiTheme.type.caption,
        color = AiTheme.colors.textSecondary
      )
    }
    // The search wording is chosen only when the query is non-blank; an empty list caused by level
    // filters or Clear shows the "No log entries yet" wording.
    if (displayedCalls.isEmpty()) {
      PanelCard(
        modifier = Modifier.fillMaxWidth().weight(weight = 1f),
        contentPadding = PaddingValues(all = 0.dp),
        content = {
          Column(
            modifier = Modifier.fillMaxSize().padding(all = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
          ) {
            Icon(
              imageVector = Icons.Default.Receipt,
              contentDescription = "Empty logs",
              modifier = Modifier.size(size = 48.dp),
              tint = AiTheme.colors.textSecondary
            )
            Spacer(Modifier.height(height = AiSpacing.sm))
            Text(
              text = (if (searchQuery.isNotBlank()) "No entries match your search" else "No log entries yet"),
              style = AiTheme.type.bodyStrong
            )
            Text(
              text = (if (searchQuery.isNotBlank()) "Try a different query or clear the search." else "Tool call logs will appear here in real time."),
              style = AiTheme.type.caption,
              color = AiTheme.colors.textSecondary
            )
          }
        }
      )
    }
    else {
      // Shares listState with both scroll effects above, so the tail-following logic works on this
      // list.
      LazyColumn(
        modifier = Modifier.fillMaxWidth().weight(weight = 1f),
        state = listState,
        verticalArrangement = Arrangement.spacedBy(space = 6.dp)
      ) {
        // Keys are list positions; the inner key resets remembered card state such as expanded and
        // the captured now when a different record lands at a position.
        itemsIndexed(
          items = displayedCalls,
          key = { index: Int, _: ToolCallRecord -> index }
        ) { _: Int, record: ToolCallRecord ->
          key(record) { LogEntryCard(record = record) }
        }
      }
    }
  }
}

/**
 * Draws one toggle chip per LogLevel entry. deriveLogLevel only yields ERROR, WARN or INFO, so the
 * TRACE and DEBUG chips change no row.
 */
@Composable
private fun LogLevelFilterRow(enabledLevels: Set<LogLevel>, onToggle: (LogLevel) -> Unit): Unit {
  LazyRow(
    horizontalArrangement = Arrangement.spacedBy(space = 8.dp)
  ) {
    items(items = LogLevel.entries.toList()) { level: LogLevel ->
      val selected: Boolean = level in enabledLevels
      // A selected chip gets a 15% tint of its level colour and coloured text; an unselected one
      // uses panelAlt and secondary text.
      val color: Color = logLevelColor(level = level)
      Surface(
        modifier = Modifier.clickable(onClick = { onToggle(level) }),
        shape = RoundedCornerShape(size = AiRadius.md),
        color = (if (selected) color.copy(alpha = 0.15f) else AiTheme.colors.panelAlt)
      ) {
        Text(
          text = level.name,
          modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
          color = (if (selected) color else AiTheme.colors.textSecondary),
          style = AiTheme.type.caption,
          fontWeight = FontWeight.Medium
        )
      }
    }
  }
}

/**
 * Holds no state of its own: the caller owns the query and receives every edit, including the
 * clear action, through onQueryChange.
 */
@Composable
private fun LogSearchField(query: String, onQueryChange: (String) -> Unit): Unit {
  Surface(
    modifier = Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(size = AiRadius.md),
    color = AiTheme.colors.panelAlt
  ) {
    Row(
      modifier = Modifier.padding(horizontal = AiSpacing.md, vertical = 10.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(space = AiSpacing.sm)
    ) {
      Icon(
        imageVector = Icons.Default.Search,
        contentDescription = "Search",
        modifier = Modifier.size(size = 18.dp),
        tint = AiTheme.colors.textSecondary
      )
      // The decorationBox stacks the placeholder beneath the editable field inside one Box, so
      // both draw at the top start.
      BasicTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier.weight(weight = 1f),
        singleLine = true,
        textStyle = AiTheme.type.body.copy(color = AiTheme.colors.textPrimary),
        cursorBrush = SolidColor(value = AiTheme.colors.accent),
        decorationBox = { innerTextField: @Composable () -> Unit ->
          Box(contentAlignment = Alignment.TopStart) {
            // The placeholder shows only for a truly empty string; a single space hides it.
            if (query.isEmpty()) {
              Text(
                text = "Filter logs by tool name, error, or duration…",
                color = AiTheme.colors.textSecondary.copy(alpha = 0.6f),
                style = AiTheme.type.body
              )
            }
            innerTextField()
          }
        }
      )
      // The clear button appears only while there is text and sends an empty string through the
      // same callback as typing.
      if (query.isNotEmpty()) {
        IconButton(
          onClick = { onQueryChange("") },
          modifier = Modifier.size(size = MinTapTarget),
          content = {
            Icon(
              imageVector = Icons.Default.Close,
              contentDescription = "Clear search",
              tint = AiTheme.colors.textSecondary
            )
          }
        )
      }
    }
  }
}

/**
 * Renders one record as a clickable card: a header row that is always shown, plus details that
 * animate open when expanded; failed records also get a two-line error preview while collapsed.
 */
@Composable
private fun LogEntryCard(record: ToolCallRecord): Unit {
  val success: Boolean = record.success
  val fg: Color = (if (success) AiTheme.colors.success.fg else AiTheme.colors.danger.fg)
  // Captured once when the card is first composed, so relative times do not tick; the caller's
  // key(record) re-runs this when a different record lands at the position. For example, a record
  // 90,000 ms older than now shows "1m ago".
  val now: Long = remember { Clock.System.now().toEpochMilliseconds() }
  val relative: String = formatRelativeTime(elapsedMs = now - record.timestamp)
  val level: LogLevel = record.deriveLogLevel()
  val levelColor: Color = logLevelColor(level = level)
  var expanded: Boolean by remember { mutableStateOf(false) }
  // Failed records get danger background and border colours; a click anywhere on the card toggles
  // expanded.
  Surface(
    modifier = Modifier.fillMaxWidth().heightIn(min = MinTapTarget).clickable(onClick = { expanded = !expanded }),
    shape = RoundedCornerShape(size = AiRadius.md),
    color = (if (!success) AiTheme.colors.danger.bg else AiTheme.colors.panel),
    border = BorderStroke(
      width = AiRadius.hairline,
      color = (if (!success) AiTheme.colors.danger.border else AiTheme.colors.border)
    )
  ) {
    Column(
      modifier = Modifier.padding(all = AiSpacing.md),
      verticalArrangement = Arrangement.spacedBy(space = 6.dp)
    ) {
      Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(space = 8.dp)
      ) {
        Surface(
          shape = RoundedCornerShape(size = AiRadius.xs),
          color = levelColor.copy(alpha = 0.15f)
        ) {
          Text(
            text = level.name,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            color = levelColor,
            style = AiTheme.type.caption,
            fontWeight = FontWeight.Bold
          )
        }
        Icon(
          imageVector = (if (success) Icons.Default.CheckCircle else Icons.Default.Cancel),
          contentDescription = (if (success) "Success" else "Failure"),
          modifier = Modifier.size(size = 16.dp),
          tint = fg
        )
        Text(
          text = record.toolName,
          modifier = Modifier.weight(weight = 1f),
          color = levelColor,
          style = AiTheme.type.body,
          fontWeight = FontWeight.SemiBold
        )
        // The badge colour comes from latency bands, not from the derived level, so a 500 ms
        // success shows an amber badge while its level is still INFO.
        Surface(
          shape = MaterialTheme.shapes.small,
          color = latencyBadgeColor(ms = record.durationMs).copy(alpha = 0.15f)
        ) {
          Text(
            text = "${record.durationMs}ms",
            modifier = Modifier.padding(
              horizontal = 8.dp,
              vertical = 2.dp
            ),
            color = latencyBadgeColor(ms = record.durationMs),
            style = AiTheme.type.caption,
            fontWeight = FontWeight.Medium
          )
        }
        Text(
          text = relative,
          style = AiTheme.type.caption,
          color = AiTheme.colors.textSecondary
        )
        Icon(
          imageVector = (if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore),
          contentDescription = (if (expanded) "Collapse details" else "Expand details"),
          modifier = Modifier.size(size = 16.dp),
          tint = AiTheme.colors.textSecondary
        )
      }
      // expandVertically and shrinkVertically animate the height as the details open and close.
      AnimatedVisibility(
        visible = expanded,
        enter = expandVertically(),
        exit = shrinkVertically()
      ) {
        Column(
          verticalArrangement = Arrangement.spacedBy(space = 6.dp)
        ) {
          HorizontalDivider(color = AiTheme.colors.border.copy(alpha = 0.5f))
          // The token row is omitted when the estimate is zero or negative.
          if (record.tokenEstimate > 0) {
            Row(
              verticalAlignment = Alignment.CenterVertically,
              horizontalArrangement = Arrangement.spacedBy(space = AiSpacing.xs)
            ) {
              Icon(
                imageVector = Icons.Default.Tag,
                contentDescription = "Tokens",
                modifier = Modifier.size(size = 14.dp),
                tint = AiTheme.colors.textSecondary
              )
              Text(
                text = "${record.tokenEstimate} tokens",
                style = AiTheme.type.caption,
                color = AiTheme.colors.textSecondary
              )
            }
          }
          Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(space = 4.dp)
          ) {
            Icon(
              imageVector = Icons.Default.Schedule,
              contentDescription = "Timestamp",
              modifier = Modifier.size(size = 14.dp),
              tint = AiTheme.colors.textSecondary
            )
            // Uses the same captured now as the header, so both relative strings always agree.
            Text(
              text = "Timestamp: ${formatTimestamp(epochMs = record.timestamp)} (${formatRelativeTime(elapsedMs = now - record.timestamp)})",
              style = AiTheme.type.codeSmall,
              color = AiTheme.colors.textSecondary
            )
          }
          Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.small,
            color = AiTheme.colors.panelAlt
          ) {
            Text(
              text = record.toLogLine(),
              modifier = Modifier.padding(all = AiSpacing.sm),
              color = levelColor,
              style = AiTheme.type.codeSmall
            )
          }
          // The full error box needs both a failure and a non-null error; an error on a successful
          // record appears only inside the log line above.
          if (!success && record.error != null) {
            Surface(
              modifier = Modifier.fillMaxWidth(),
              shape = MaterialTheme.shapes.small,
              color = AiTheme.colors.danger.bg
            ) {
              Text(
                text = record.error,
                modifier = Modifier.padding(all = AiSpacing.sm),
                color = AiTheme.colors.danger.fg,
                style = AiTheme.type.codeSmall
              )
            }
          }
        }
      }
      // The collapsed preview is clipped to two lines and hidden once expanded, so the error is
      // never shown twice.
      if (!expanded && !success && record.error != null) {
        Surface(
          modifier = Modifier.fillMaxWidth(),
          shape = MaterialTheme.shapes.small,
          color = AiTheme.colors.danger.bg
        ) {
          Text(
            text = record.error,
            modifier = Modifier.padding(all = AiSpacing.sm),
            color = AiTheme.colors.danger.fg,
            maxLines = 2,
            style = AiTheme.type.codeSmall
          )
        }
      }
    }
  }
}

/**
 * Tints its background with the label colour at 12% alpha.
 */
@Composable
private fun LogSummaryChip(label: String, color: Color): Unit {
  Surface(
    shape = MaterialTheme.shapes.small,
    color = color.copy(alpha = 0.12f)
  ) {
    Text(
      text = label,
      modifier = Modifier.padding(horizontal = 10.dp, vertical = AiSpacing.xs),
      color = color,
      style = AiTheme.type.caption,
      fontWeight = FontWeight.Medium
    )
  }
}

/**
 * Failure always wins over duration. A failed 50 ms call is ERROR; a successful 800 ms call is
 * WARN; a successful 500 ms call is INFO, because the threshold is strictly greater than 500.
 */
private fun ToolCallRecord.deriveLogLevel(): LogLevel {
  if (!success) {
    return LogLevel.ERROR
  }
  if (durationMs > 500L) {
    return LogLevel.WARN
  }
  return LogLevel.INFO
}

/**
 * The when covers every LogLevel entry with no else branch, so adding an entry to the enum makes
 * this stop compiling until a colour is given.
 */
@Composable
private fun logLevelColor(level: LogLevel): Color {
  return when(level){
    LogLevel.TRACE-> AiTheme.colors.textTertiary

    LogLevel.DEBUG-> AiTheme.colors.textSecondary

    LogLevel.INFO-> AiTheme.colors.textPrimary

    LogLevel.WARN-> AiTheme.colors.warning.fg

    LogLevel.ERROR-> AiTheme.colors.danger.fg

  }
}

/**
 * For example, 99 ms is green, 100 through 500 ms is amber, and 501 ms or more is red.
 */
@Composable
private fun latencyBadgeColor(ms: Long): Color {
  return when {
    ms < 100L-> AiTheme.colors.success.fg

    ms <= 500L-> AiTheme.colors.warning.fg

    else-> AiTheme.colors.danger.fg

  }
}

/**
 * Integer division truncates: 7,199,000 ms is 7,199 s and prints "1h ago". Only elapsed time at or
 * below minus one second reaches "just now"; -500 ms truncates to 0 and prints "0s ago".
 */
private fun formatRelativeTime(elapsedMs: Long): String {
  val seconds: Long = elapsedMs / 1_000L
  return when {
    seconds < 0L-> "just now"

    seconds < 60L-> "${seconds}s ago"

    seconds < 3_600L-> "${seconds / 60L}m ago"

    seconds < 86_400L-> "${seconds / 3_600L}h ago"

    else-> "${seconds / 86_400L}d ago"

  }
}

/**
 * Renders the instant in the device's default time zone as year-month-day
 * hour:minute:second.millis, zero-padding each part; millis 7 prints ".007".
 */
private fun formatTimestamp(epochMs: Long): String {
  return try {
    val time: LocalDateTime = Instant.fromEpochMilliseconds(
      epochMilliseconds = epochMs
    ).toLocalDateTime(timeZone = TimeZone.currentSystemDefault())
    "${time.year.toString().padStart(
      length = 4,
      padChar = '0'
    )}-${time.month.number.pad2()}-${time.day.pad2()} " + "${time.hour.pad2()}:${time.minute.pad2()}:${time.second.pad2()}." + (epochMs % 1_000L).pad3()
  }
  catch(e: Throwable){
    // Any failure during conversion is logged and falls back to the raw epoch millis, so callers
    // always get a string.
    Logger.w(tag = TAG, message = "formatTimestamp failed for $epochMs", throwable = e)
    epochMs.toString()
  }
}

/**
 * Zero-pads to at least two characters; longer values pass through unchanged.
 */
private fun Int.pad2(): String {
  return toString().padStart(
    length = 2,
    padChar = '0'
  )
}

/**
 * Zero-pads the millisecond part to three characters, e.g. 45 becomes "045".
 */
private fun Long.pad3(): String {
  return toString().padStart(
    length = 3,
    padChar = '0'
  )
}

/**
 * Produces lines shaped like "<timestamp> [WARN] search: 812ms success=true tokens=40"; the error
 * suffix is added only when error is non-null.
 */
private fun ToolCallRecord.toLogLine(): String {
  val level: String = deriveLogLevel().name
  val base: String = ("${formatTimestamp(epochMs = timestamp)} [$level] $toolName: ${durationMs}ms " + "success=$success tokens=$tokenEstimate")
  return (base + (if (error != null) " error=$error" else ""))
}

/**
 * Quotes inside text are doubled, as CSV requires. The tool name is always wrapped in quotes,
 * while the error is quoted only when present and otherwise left as an empty last field; for
 * example, the error bad "x" becomes "bad ""x""". Timestamp, level and the numeric fields are
 * written unquoted.
 */
private fun ToolCallRecord.toCsvRow(): String {
  val level: String = deriveLogLevel().name
  val safeError: String = (error?.replace(oldValue = "\"", newValue = "\"\"")
    ?.let { "\"$it\"" } ?: "")
  val safeTool: String = toolName.replace(oldValue = "\"", newValue = "\"\"")
  return "${formatTimestamp(epochMs = timestamp)},$level,\"$safeTool\",$durationMs," + "$success,$tokenEstimate,$safeError"
}
