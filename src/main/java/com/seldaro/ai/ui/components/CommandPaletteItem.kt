/*
 * Renders one palette row, preceded by a group header when one is needed, and wires up the row's
 * hover and run callbacks. Results and query are read through the palette accessors, so each row
 * compares its group with the group of the row before it in the current list.
 */
package com.seldaro.ai.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.seldaro.ai.commands.PaletteCommand
import com.seldaro.ai.ui.theme.AiColors
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

@Composable
fun LazyItemScope.CommandPaletteItem(
    index: Int,
    cmd: PaletteCommand,
    colors: AiColors,
    safeIndex: Int,
    results: State<List<PaletteCommand>>,
    query: MutableState<String>,
    recentIds: List<String>,
    onExecuted: (PaletteCommand) -> Unit,
    selectedIndex: MutableIntState,
) {
    // Group headers are shown only while the query is blank, at each group change.
    val prevGroup = commandPaletteResults(results).getOrNull(index - 1)?.group
    // At index 0 getOrNull(-1) is null, so the first row always gets a header while the query is
    // blank.
    if (commandPaletteQuery(query).isBlank() && cmd.group != prevGroup) {
        // Only the first row can be labelled Recent, and only if its id is in recentIds; any other
        // header shows the row's group.
        val headerLabel =
            if (recentIds.contains(cmd.id) && index == 0) "Recent" else cmd.group
        Text(
            text = headerLabel.uppercase(),
            style = AiTheme.type.overline,
            color = colors.textTertiary,
            modifier =
                Modifier.padding(
                    start = 14.dp,
                    top = AiSpacing.sm,
                    bottom = AiSpacing.xs,
                ),
        )
    }
    // The row is highlighted only when its index equals safeIndex; remember keeps each action
    // object until its keys change.
    PaletteRow(
        cmd = cmd,
        selected = index == safeIndex,
        onHover = remember(index, selectedIndex) { SelectIndexAction(index, selectedIndex) },
        onRun = remember(cmd, onExecuted) { ExecuteCommandAction(cmd, onExecuted) },
    )
}
