/*
 * Builds a code-navigation panel for one symbol. symbolAt pulls the identifier under a cursor
 * offset. CodeNavPanel queries the repository through loadCodeNav off the main thread and renders
 * definition, reference and caller sections, with every row built by NavRow and reporting a file
 * path and line through onOpen. indexRows wraps a suspend lookup so that any failure other than
 * cancellation yields an empty list. MAX_ROWS caps how many rows each section renders, while the
 * section label still shows the full count.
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
import androidx.compose.material.icons.filled.CallMade
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Search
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.CallGraphEntry
import com.seldaro.ai.model.CrossReferenceResult
import com.seldaro.ai.model.SymbolSearchResult
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ui.component.premium.seldaroPress

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Per-section render cap: a section with 250 hits shows 100 rows under a label like "References ·
 * 100 of 250".
 */
private const val MAX_ROWS = 100

/**
 * Letters, digits, underscore and dollar count as name characters, and isLetterOrDigit also
 * accepts non-ASCII letters and digits.
 */
private fun isIdentifierChar(c: Char): Boolean = c.isLetterOrDigit() || c == '_' || c == '$'

/**
 * The identifier under [offset] in [text], or null when the cursor isn't on a name.
 */
fun symbolAt(text: String, offset: Int): String? {
    // Empty text has no name under any offset.
    if (text.isEmpty()) return null
    // Offsets past either end are clamped, so a cursor at text.length still finds a name ending
    // there, such as "foo" for offset 3 in "foo".
    val pos = offset.coerceIn(0, text.length)
    var start = pos
    var end = pos
    // Widens left, then right, from the cursor over name characters. For "a.bar(1)" at offset 3,
    // start moves back to 2 and end moves forward to 5, giving "bar". Offset 2 or 5, just before
    // or just after the name, gives the same result.
    while (start > 0 && isIdentifierChar(text[start - 1])) start--
    while (end < text.length && isIdentifierChar(text[end])) end++
    if (start == end) return null
    // A run that starts with a digit, such as "42" or "3x", is rejected and null is returned.
    val name = text.substring(start, end)
    return name.takeIf { it.isNotEmpty() && !it.first().isDigit() }
}

/**
 * Runs an index lookup, degrading to empty on any failure.
 *
 * [CancellationException] is rethrown so that cancellation is not swallowed
 * and turned into an empty result.
 */
internal suspend fun <T> indexRows(block: suspend () -> List<T>): List<T> =
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // Every other Throwable, Errors included, yields an empty list, so a failed lookup looks
        // the same to the caller as one with no matches.
        emptyList()
    }

/**
 * The jump-to-definition / references / callers panel.
 *
 * Shows a loading state while the index is queried, then either the results
 * or a plain message when nothing is indexed for the symbol.
 */
@Composable
fun CodeNavPanel(
    symbol: String,
    repository: AppDataRepository,
    onOpen: (filePath: String, line: Int) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = AiTheme.colors
    // Both states are keyed on symbol, so switching symbols immediately resets them to an empty
    // result with loading true, before the effect for the new symbol runs.
    var result by remember(symbol) { mutableStateOf(CodeNavResult()) }
    var loading by remember(symbol) { mutableStateOf(true) }

    // Restarts whenever symbol changes, cancelling the previous lookup. loadCodeNav runs on the
    // Default dispatcher, and loading is cleared only after the new result is assigned, so the
    // empty message never flashes ahead of real results.
    LaunchedEffect(symbol) {
        loading = true
        result = withContext(Dispatchers.Default) { loadCodeNav(repository, symbol) }
        loading = false
    }

    // Laid out top to bottom: a header with the close button, the symbol itself, then a body
    // chosen by the loading and result state.
    Column(modifier = modifier.background(c.panel)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = AiSpacing.xs),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
        ) {
            Icon(
                imageVector = Icons.Default.MyLocation,
                contentDescription = null,
                tint = c.textTertiary,
                modifier = Modifier.size(12.dp),
            )
            Text("CODE NAV", style = AiTheme.type.overline, color = c.textTertiary)
            // A weighted spacer pushes the close button to the right edge.
            Box(Modifier.weight(1f))
            Box(
                modifier = Modifier
                    .seldaroPress(onClick = onClose)
                    .padding(AiSpacing.xs),
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Close code navigation",
                    tint = c.textTertiary,
                    modifier = Modifier.size(12.dp),
                )
            }
        }
        HorizontalDivider(color = c.borderSubtle)
        Text(
            text = symbol,
            style = AiTheme.type.code,
            color = c.textPrimary,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = AiSpacing.xs),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        HorizontalDivider(color = c.borderSubtle)

        // Loading takes precedence, and the empty message shows only once a finished result
        // reports isEmpty.
        when {
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                LoadingState()
            }
            result.isEmpty -> Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(AiSpacing.md),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "Nothing indexed for “$symbol”. Local variables aren't indexed, " +
                        "and a file outside your indexed projects has no entries at all.",
                    style = AiTheme.type.caption,
                    color = c.textTertiary,
                )
            }
            else -> LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(vertical = AiSpacing.xs),
            ) {
                // Each section appears only when it has entries. Its label counts the full list,
                // while take(MAX_ROWS) limits the rows rendered.
                if (result.definitions.isNotEmpty()) {
                    item { NavSectionLabel("Definition", result.definitions.size) }
                    items(result.definitions.take(MAX_ROWS)) { def ->
                        DefinitionItem(def) { onOpen(def.fullPath, def.lineNumber ?: 1) }
                    }
                }
                if (result.references.isNotEmpty()) {
                    item { NavSectionLabel("References", result.references.size) }
                    items(result.references.take(MAX_ROWS)) { ref ->
                        ReferenceItem(ref) { onOpen(ref.filePath, ref.lineNumber) }
                    }
                }
                if (result.callers.isNotEmpty()) {
                    item { NavSectionLabel("Callers", result.callers.size) }
                    items(result.callers.take(MAX_ROWS)) { call ->
                        CallerItem(call) { onOpen(call.filePath, call.lineNumber) }
                    }
                }
            }
        }
    }
}

@Composable
private fun NavSectionLabel(title: String, total: Int) {
    val c = AiTheme.colors
    Text(
        text = buildString {
            append(title)
            append(" · ")
            // Totals above MAX_ROWS show as "100 of 250"; otherwise only the total appears, such
            // as "Callers · 7".
            append(if (total > MAX_ROWS) "$MAX_ROWS of $total" else total)
        },
        style = AiTheme.type.overline,
        color = c.textTertiary,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = AiSpacing.xs),
    )
}

/** A definition row; a blank signature shows the kind instead. */
@Composable
private fun DefinitionItem(result: SymbolSearchResult, onClick: () -> Unit) {
    // Falls back to kind when signature is null or blank.
    val detail = result.signature?.takeIf { it.isNotBlank() } ?: result.kind
    NavRow(result.name, detail, result.relativePath, result.lineNumber, Icons.Default.MyLocation, onClick)
}

/** A reference row titled by its trimmed context, or the symbol name when that is blank. */
@Composable
private fun ReferenceItem(result: CrossReferenceResult, onClick: () -> Unit) {
    val title = result.context?.trim()?.takeIf { it.isNotBlank() } ?: result.symbolName
    NavRow(title, null, result.relativePath, result.lineNumber, Icons.Default.Search, onClick)
}

/** A caller row: the calling symbol with its signature when it has one. */
@Composable
private fun CallerItem(caller: CallGraphEntry, onClick: () -> Unit) {
    // A blank signature is passed as null, so NavRow drops the detail line entirely.
    NavRow(caller.symbolName, caller.signature?.takeIf { it.isNotBlank() }, caller.relativePath, caller.lineNumber, Icons.Default.CallMade, onClick)
}

/**
 * Shared row layout: an accent icon, then the title, an optional detail line and a location line,
 * each kept to one line with an ellipsis. The whole row is pressable.
 */
@Composable
internal fun NavRow(
    title: String,
    detail: String?,
    location: String,
    line: Int?,
    icon: ImageVector,
    onClick: () -> Unit,
) {
    val c = AiTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .seldaroPress(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 3.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = c.accent,
            modifier = Modifier.size(12.dp).padding(top = 2.dp),
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                style = AiTheme.type.caption,
                color = c.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (detail != null) {
                // Detail is cut to 44 characters plus an ellipsis before layout, so a 60-character
                // signature shows its first 44. maxLines can still trim it further in a narrow
                // row.
                Text(
                    text = if (detail.length > 44) detail.take(44) + "…" else detail,
                    style = AiTheme.type.codeSmall,
                    color = c.textTertiary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Location reads path:line, for example "src/A.kt:12", or the bare path when line is
            // null.
            Text(
                text = if (line != null) "$location:$line" else location,
                style = AiTheme.type.codeSmall,
                color = c.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
