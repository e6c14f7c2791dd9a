/*
 * Renders one row of a per-file metrics table for a lazy list, looking up the item by index in a
 * shared list. The item is read as a file metrics result, and its cyclomatic complexity picks a
 * text color before the row is laid out. The row has six weighted cells (path, language, total
 * lines, code lines, complexity and function count), and a divider is drawn after it.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.seldaro.ai.model.FileMetricsResult
import com.seldaro.ai.ui.theme.AiTheme

// One row of the per-file metrics table, followed by a divider.
private class ItemContent(
    private val items: List<Any?>,
) {

    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Every entry must be a non-null FileMetricsResult and the index must be in range, or this
        // line throws.
        val item = items[index] as FileMetricsResult
        // Complexity above 50 is flagged as danger, above 20 as warning.
        val complexityColor = when {
            // The 50 check comes first because any value above 50 is also above 20. For example,
            // 60 gives danger, 30 gives warning, and 20 stays textPrimary.
            item.cyclomaticComplexity > 50 -> AiTheme.colors.danger.fg
            item.cyclomaticComplexity > 20 -> AiTheme.colors.warning.fg
            else -> AiTheme.colors.textPrimary
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(
                horizontal = 12.dp,
                vertical = 6.dp,
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weights sum to 5.7 (3 + 0.7 + 4 × 0.5), so the path takes about 53% of the
            // width. Long paths are cut to one line with an ellipsis.
            Text(
                text = item.relativePath,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(3f),
            )
            // A null language shows an empty cell, so the columns stay aligned.
            Text(
                text = item.language ?: "",
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.weight(0.7f),
            )
            Text(
                text = "${item.totalLines}",
                style = AiTheme.type.codeSmall,
                textAlign = TextAlign.End,
                modifier = Modifier.weight(0.5f),
            )
            Text(
                text = "${item.codeLines}",
                style = AiTheme.type.codeSmall,
                textAlign = TextAlign.End,
                modifier = Modifier.weight(0.5f),
            )
            // Bold uses the same above-20 cutoff as the warning color, so both flagged levels are
            // bold. For example, 21 is bold and 20 is normal.
            Text(
                text = "${item.cyclomaticComplexity}",
                style = AiTheme.type.codeSmall,
                color = complexityColor,
                fontWeight = if (item.cyclomaticComplexity > 20) FontWeight.Bold
                             else FontWeight.Normal,
                textAlign = TextAlign.End,
                modifier = Modifier.weight(0.5f),
            )
            Text(
                text = "${item.functionCount}",
                style = AiTheme.type.codeSmall,
                textAlign = TextAlign.End,
                modifier = Modifier.weight(0.5f),
            )
        }
        HorizontalDivider()
    }
}
