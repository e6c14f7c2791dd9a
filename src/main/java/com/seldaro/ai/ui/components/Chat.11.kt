package com.seldaro.ai.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.model.GroundingCitation
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.ui.theme.StatusTone

/**
 * The grounding disclosure chip. Collapsed by default; when expanded and
 * selectable it reveals the concrete file list inside a selection container.
 */
@Composable
fun GroundingChip(
    citation: GroundingCitation,
    modifier: Modifier = Modifier,
    selectable: Boolean = false,
    showStatus: Boolean = false,
    onToggle: (() -> Unit)? = null
) {
    // Expansion lives only in this composable and starts collapsed. onToggle is told of each click
    // but gets no state and cannot set it.
    var expanded by remember { mutableStateOf(false) }
    // Order matters: an empty citation stays neutral even when showStatus is set.
    val tone = when {
        citation.isEmpty -> StatusTone.neutral()
        showStatus -> StatusTone.Streaming
        else -> StatusTone.Success
    }
    // The swapped view configuration covers only the chip and its contents, not the caller's
    // layout.
    CompositionLocalProvider(
        LocalViewConfiguration provides ConsumeDoubleTapViewConfiguration
    ) {
        ThemedChip(
            selected = expanded,
            modifier = modifier,
            tone = tone,
            onClick = {
                onToggle?.invoke()
                expanded = !expanded
            }
        ) {
            Column(
                modifier = Modifier.padding(horizontal = AiSpacing.md, vertical = AiSpacing.xs),
                verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon is decorative; the label carries the meaning for accessibility.
                    Icon(
                        imageVector = if (citation.isEmpty) Icons.Default.SearchOff else Icons.Default.Bolt,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = tone.fg
                    )
                    Text(
                        text = citation.label(),
                        color = tone.fg,
                        overflow = TextOverflow.Ellipsis, maxLines = 1,
                        style = AiTheme.type.caption
                    )
                    // A null scope drops the separator and the scope text entirely.
                    citation.scope?.let { scope ->
                        Text(
                            text = "· $scope",
                            color = AiTheme.colors.textTertiary,
                            overflow = TextOverflow.Ellipsis, maxLines = 1,
                            style = AiTheme.type.caption
                        )
                    }
                }
                // The file list needs both flags. With selectable false, a click still flips
                // expanded and the chip's selected look, but nothing more is shown.
                if (expanded && selectable) {
                    SelectionContainer {
                        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                            // An empty files list gives an empty column. Every row shares the same
                            // test tag and shows one ellipsized line.
                            citation.files.forEach { file ->
                                Text(
                                    text = file,
                                    modifier = Modifier.testTag("grounding_file"),
                                    color = AiTheme.colors.textSecondary,
                                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                                    style = AiTheme.type.codeSmall
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
