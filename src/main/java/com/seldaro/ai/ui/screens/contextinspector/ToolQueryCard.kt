/*
 * Renders a stateless card for entering a query, picking one tool and running it, with all state
 * held by the caller. Text edits and chip taps are reported through onToolQueryChange and
 * onSelectTool, and the caller must pass the new values back as toolQuery and selectedTool before
 * the field or the chip selection changes. The button's label and loading look both follow
 * isLoading, and onRun takes no arguments, so the caller supplies the current query and tool
 * itself.
 */
package com.seldaro.ai.ui.screens.contextinspector

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

@Composable
fun ToolQueryCard(
    toolQuery: String,
    onToolQueryChange: (String) -> Unit,
    selectedTool: String,
    onSelectTool: (String) -> Unit,
    isLoading: Boolean,
    onRun: () -> Unit,
    modifier: Modifier = Modifier,
) {
    PanelCard(title = "MCP Tool Query", modifier = modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
            // The field keeps no text of its own, so if onToolQueryChange ignores the input, the
            // displayed text stays unchanged.
            OutlinedTextField(
                value = toolQuery,
                onValueChange = onToolQueryChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Query") },
                placeholder = { Text("memory context, decisions, compression strategy…") },
                singleLine = true,
            )

            SectionLabel("Tool")
            // Horizontal scrolling lets the chip row grow wider than the card instead of wrapping
            // or clipping.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // Each entry of contextToolOptions becomes one chip, which is selected only when
                // it exactly equals selectedTool; if selectedTool is not in the list, no chip is
                // selected.
                contextToolOptions.forEach { tool ->
                    FilterChip(
                        selected = selectedTool == tool,
                        onClick = { onSelectTool(tool) },
                        label = { Text(tool, style = AiTheme.type.caption) },
                    )
                }
            }

            // The label includes the tool name: for selectedTool "search" it reads "Run search",
            // or "Running search…" while isLoading is true.
            PrimaryButton(
                text = if (isLoading) "Running $selectedTool…" else "Run $selectedTool",
                onClick = onRun,
                modifier = Modifier.fillMaxWidth(),
                loading = isLoading,
                icon = Icons.Default.PlayArrow,
            )
        }
    }
}
