/*
 * Shows a dataset report for the training wizard: issues as plain text and token counts per bucket
 * as a bar histogram. TokenHistogram sizes each bar against the largest count and flags buckets
 * whose bound exceeds maxSeqLen.
 */
package com.seldaro.ai.ui.screens.training.wizard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.seldaro.ai.training.DatasetReport
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

// One issue per line, prefixed with its line number when known.
internal fun DatasetReport.issuesText(): String = issues.joinToString("\n") { i ->
    val ln = i.line?.let { "line $it: " } ?: ""
    "$ln${i.code}: ${i.message}"
}

/** Token-count bars per bucket; buckets above maxSeqLen are drawn in the warning colour. */
@Composable
internal fun TokenHistogram(buckets: List<List<Long>>, maxSeqLen: Int?) {
    // Each bucket is read as [upper bound, count]. Entries with fewer than two values are dropped,
    // and any extra values are ignored.
    val bars = buckets.mapNotNull { b -> if (b.size >= 2) b[0] to b[1] else null }
    // With no usable buckets, the function returns before drawing anything, so not even the label
    // appears.
    val peak = bars.maxOfOrNull { it.second } ?: return
    // If every count is 0, the peak is 0, so this avoids dividing by zero.
    val scale = peak.coerceAtLeast(1L)
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        SectionLabel("Tokens per example" + (maxSeqLen?.let { " (max_seq_len $it)" } ?: ""))
        for ((bound, count) in bars) {
            // Only bounds strictly above maxSeqLen are flagged; a bound equal to it is not. A null
            // maxSeqLen flags nothing.
            val overWindow = maxSeqLen != null && bound > maxSeqLen
            Row(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A fixed label width keeps the bars of all rows starting at the same x position.
                Text(
                    "≤ $bound",
                    style = AiTheme.type.codeSmall,
                    color = AiTheme.colors.textTertiary,
                    modifier = Modifier.width(72.dp),
                )
                // For example, with a peak of 200 and a count of 50, frac is 0.25 and the bar
                // fills 0.175 of the width. A count of 0 is raised to 0.02, so a sliver still
                // shows.
                val frac = (count.toFloat() / scale).coerceIn(0.02f, 1f)
                Box(
                    modifier = Modifier
                        .height(8.dp)
                        .fillMaxWidth(0.7f * frac)
                        .clip(RoundedCornerShape(AiRadius.xs))
                        .background(
                            if (overWindow) AiTheme.colors.warning.fg else AiTheme.colors.accent
                        ),
                )
                Text(
                    count.toString(),
                    style = AiTheme.type.codeSmall,
                    color = AiTheme.colors.textSecondary,
                )
            }
        }
    }
}
