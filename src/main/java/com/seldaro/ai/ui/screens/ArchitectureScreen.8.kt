package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.model.DeadCodeResult
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.theme.AiPalette
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

// This file holds part of the ArchitectureScreen file: the dead-code list, its rows and some state helpers.
// Members used here but declared in other parts:
// @Composable private fun IdentityBadge(s: String, l: Long, modifier: Modifier)
// private fun setDeadCodeQuery(state: MutableState<String?>, s: String?)

// Clears the filter when the same kind is picked again, otherwise selects it.
private fun toggleDeadCodeQuery(s: String, state: MutableState<String?>){
    val check = readDeadCodeQuery(state) == s;
    if (check) { setDeadCodeQuery(state, null); } else setDeadCodeQuery(state, s);
}

@Composable
private fun KindCountText(label: String, counts: Map<String,Int>) {
    // A kind missing from counts shows as "(0)".
    val c = counts[label] ?: 0;
    Text(text= "${label} (${c})");
}

// region Dead code section

private fun readDeadCodeQuery(state: MutableState<String?>): String? = state.value
private fun readDeadCodeSelection(state: MutableState<String?>): String? = state.value
private fun readDeadCodeExpanded(state: MutableState<Boolean>): Boolean = state.value
private fun writeDeadCodeExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Composable
fun DeadCodeRow(item: DeadCodeResult) {
    PanelCard(modifier = Modifier.fillMaxWidth(), padding = PaddingValues(AiSpacing.md)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Default.Warning,
                contentDescription = "Unused symbol",
                tint = AiTheme.colors.warning.fg,
                modifier = Modifier.size(16.dp)
            );
            Spacer(modifier = Modifier.width(AiSpacing.sm));
            // weight(1f) gives this column the width left after the icon and spacer.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IdentityBadge(item.kind.uppercase(), AiPalette.symbolKind(item.kind));
                    Spacer(modifier = Modifier.width(AiSpacing.sm));
                    Text(text = item.symbolName, style = AiTheme.type.code, color = AiTheme.colors.textPrimary);
                };
                // A null or blank signature draws no line at all, so the card gets shorter rather
                // than showing an empty row.
                item.signature?.takeIf { it.isNotBlank() }?.let { Text(text = it, style = AiTheme.type.codeSmall, color = AiTheme.colors.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis) };
                // Shows the path with ":line" appended when a line is known, as in "src/A.kt:42".
                // A null line shows the path alone.
                Text(text = item.relativePath + (item.lineNumber?.let { ":$it" } ?: ""), style = AiTheme.type.codeSmall, color = AiTheme.colors.textSecondary);
            }
        }
    }
}

/**
 * Builds a CSV with a header and one row per result, in list order, and hands it to the clipboard
 * callback. An empty list still copies the header line. onIndex runs last, after the copy and the
 * log.
 */
private fun copyDeadCodeCsv(onCopyToClipboard: (String) -> Unit, results:List<DeadCodeResult>, onIndex: () -> Unit) {
    val builder = StringBuilder("kind,name,file,line,signature\n");
    for(item in results) {
        // Commas and newlines in a signature become spaces, so a signature cannot add columns or
        // rows. A null signature gives an empty last field.
        val sig = item.signature?.replace(",", " ")?.replace("\n", " ") ?: "";
        // A null line number leaves an empty field, as in "fun,foo,src/A.kt,,".
        val line = item.lineNumber ?: "";
        builder.append("${item.kind},${item.symbolName},${item.relativePath},${line},${sig}").append('\n');
    }
    onCopyToClipboard(builder.toString());
    Logger.i("ArchitectureScreen", "Copied dead-code CSV (${results.size} rows) to clipboard");
    onIndex();
}

// endregion

// region Indexed directories section

private fun setIndexedDirectories(state: MutableState<List<IndexedDirectory>>, list: List<IndexedDirectory>) { state.value = list}

private fun setTimestamp(state: MutableState<Long?>, value: Long?) { state.value = value }

// endregion
