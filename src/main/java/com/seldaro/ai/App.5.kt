package com.seldaro.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import com.seldaro.ai.commands.CommandRegistry
import com.seldaro.ai.commands.PaletteCommand
import com.seldaro.ai.platform.ServerControl
import com.seldaro.ai.platform.ServerHealthSnapshot
import com.seldaro.ai.ui.components.CommandPalette
import com.seldaro.ai.ui.components.rememberIsCompact
import com.seldaro.ai.ui.navigation.SidebarItem
import com.seldaro.ai.ui.screens.training.TrainingStripHandle
import com.seldaro.ai.ui.shell.CompactShell
import com.seldaro.ai.ui.shell.IncidentBanner
import com.seldaro.ai.ui.shell.ServerStatusStrip
import com.seldaro.ai.ui.shell.ShellHairline
import com.seldaro.ai.ui.shell.Sidebar
import com.seldaro.ai.ui.shell.sidebarWidth

@Composable
private fun ServerStatusBar(
    onSelect: (SidebarItem) -> Unit,
    strip: TrainingStripHandle,
    healthState: State<ServerHealthSnapshot>,
) {
    // Reading the value here ties recomposition of this bar to health changes only.
    val snapshot = healthState.value
    ServerStatusStrip(
        snapshot = snapshot,
        onRecoverClick = { onSelect(SidebarItem.MCP_CONTROL) },
        activeJob = strip.state,
        onOpenJob = strip.open,
    )
}

/** Adaptive main pane: a master-detail sidebar/pane at regular widths, the compact shell on
 *  narrow windows. The decision is made per window from the [BoxWithConstraintsScope]
 *  constraints. */
@Composable
private fun BoxWithConstraintsScope.AdaptiveMainContent(
    commands: List<PaletteCommand>,
    registry: CommandRegistry,
    control: ServerControl,
    selected: SidebarItem,
    onSelect: (SidebarItem) -> Unit,
    showLabels: Boolean,
    trailingContent: @Composable () -> Unit,
    healthState: State<ServerHealthSnapshot>,
    paletteOpenState: MutableState<Boolean>,
    navController: NavHostController,
    recentIdsState: MutableState<List<String>>,
) {
    // These delegate to state hoisted by the caller, so the palette's open flag and recent list
    // survive a switch between the compact and regular layouts. In onRun the palette closes before
    // perform runs, so a command that reopens it is not undone by the close.
    var paletteOpen by paletteOpenState
    var recentIds by recentIdsState

    val compact = rememberIsCompact()

    // The palette is emitted after this column, so it draws over whichever shell is showing.
    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        // The banner sits above both layouts, so incidents show at every width.
        IncidentBanner(healthState.value, control)
        if (compact) {
            CompactShell(
                selected = selected,
                onSelect = onSelect,
                onOpenPalette = { paletteOpen = true },
                showLabels,
                trailingContent,
            ) { contentModifier ->
                DetailPane(
                    navController = navController,
                    onSelect = onSelect,
                    modifier = contentModifier,
                )
            }
        } else {
            // weight(1f) gives the row only the height left below the banner.
            Row(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Sidebar + the selected module — a proper master-detail layout.
                Sidebar(
                    selected = selected,
                    onSelect = onSelect,
                    onOpenPalette = { paletteOpen = true },
                    expanded = true,
                    modifier = Modifier.width(sidebarWidth).fillMaxHeight(),
                    trailingContent,
                )
                // The sidebar keeps a fixed width; the detail pane's weight takes all remaining
                // width beside the hairline.
                ShellHairline(Modifier.fillMaxHeight())
                DetailPane(
                    navController = navController,
                    onSelect = onSelect,
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                )
            }
        }
    }

    // ── Command palette ─────────────────────────────────────
    CommandPalette(
        open = paletteOpen,
        commands = commands,
        recentIds = recentIds,
        onClose = { paletteOpen = false },
        onRun = { command ->
            registry.recordRecent(command.id)
            recentIds = registry.recentIds()
            paletteOpen = false
            command.perform()
        },
        compact = compact,
    )
}
