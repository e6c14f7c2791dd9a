/*
 * Lays out a phone-sized app frame: a flat bottom bar holding four fixed destination tabs plus a
 * palette tab, above a body that shows either the caller's screen or a dense Sidebar. One local
 * flag, paletteOpen, decides both which body is drawn and which tab is highlighted, and the caller
 * never sees it. Every path out of the palette clears the flag before forwarding to onSelect or
 * onOpenPalette. From then on the caller's selected value drives the highlight again. The
 * Scaffold's inner padding reaches both bodies so neither is drawn under the bar.
 */
package com.seldaro.ai.ui.shell

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.navigation.SidebarItem
import com.seldaro.ai.ui.navigation.iconVector
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiTheme

// 4 primary destinations + a "More" tab that opens the full palette.
private val compactBottomItems = listOf(
    SidebarItem.CODE_HOME,
    SidebarItem.AGENT_SESSION,
    SidebarItem.AGENT,
    SidebarItem.SEARCH,
)

/**
 * Compact: bottom navigation bar with 5 tabs (4 core + "More"). "More" replaces the content
 * with the full sidebar, including search and the workspace status strip. The "More" tab
 * carries a badge while an incident is active.
 */
@Composable
fun CompactShell(
    selected: SidebarItem,
    onSelect: (SidebarItem) -> Unit,
    onOpenPalette: () -> Unit,
    incidentActive: Boolean,
    statusStrip: (@Composable () -> Unit)? = null,
    content: @Composable (Modifier) -> Unit,
) {
    val colors = AiTheme.colors
    // Held with remember, so it starts false and the first frame shows the caller's content; it is
    // not saved across activity recreation.
    var paletteOpen by remember { mutableStateOf(false) }

    // The padding handed to the body lambda accounts for the bottom bar's height, which is why
    // both branches below apply it.
    Scaffold(
        bottomBar = {
            Column {
                // With tonalElevation 0 and the canvas colour the bar has no shadow or tint, so
                // this hairline is the only visual edge between bar and content.
                HorizontalDivider(thickness = AiRadius.hairline, color = colors.border)
                NavigationBar(
                    containerColor = colors.canvas,
                    tonalElevation = 0.dp,
                ) {
                    // Built once and shared by all five tabs; the selection pill is the accent
                    // colour at 12% opacity.
                    val itemColors = NavigationBarItemDefaults.colors(
                        selectedIconColor = colors.accent,
                        selectedTextColor = colors.textPrimary,
                        indicatorColor = colors.accent.copy(alpha = 0.12f),
                        unselectedIconColor = colors.textSecondary,
                        unselectedTextColor = colors.textSecondary,
                    )
                    // A destination tab is lit only when the palette is closed and it matches
                    // selected. For example, with selected = AGENT and the palette open, only
                    // "More" is lit. If selected is a screen outside these four, no tab is lit
                    // while content shows.
                    compactBottomItems.forEach { item ->
                        NavigationBarItem(
                            selected = !paletteOpen && selected == item,
                            onClick = {
                                paletteOpen = false
                                onSelect(item)
                            },
                            icon = { Icon(item.iconVector(), contentDescription = item.label) },
                            label = { Text(item.label, style = AiTheme.type.caption, maxLines = 1) },
                            colors = itemColors,
                        )
                    }
                    // Tapping this tab only sets the flag to true, so a second tap leaves the
                    // palette open. The badge slot draws an empty Badge, a plain dot, when
                    // incidentActive is true and nothing otherwise.
                    NavigationBarItem(
                        selected = paletteOpen,
                        onClick = { paletteOpen = true },
                        icon = {
                            BadgedBox(
                                badge = {
                                    if (incidentActive) Badge(containerColor = colors.danger.fg) {}
                                },
                            ) { Icon(Icons.Outlined.GridView, contentDescription = "More") }
                        },
                        label = { Text("More", style = AiTheme.type.caption) },
                        colors = itemColors,
                    )
                }
            }
        },
    ) { padding ->
        if (paletteOpen) {
            // A Column is needed so the Sidebar can take weight(1f) and fill the height left
            // inside the Scaffold padding.
            Column(Modifier.padding(padding).fillMaxSize()) {
                // The incident badge is carried by the "More" tab, not by the sidebar.
                // Both callbacks close the palette first, so the chosen screen or search replaces
                // it.
                Sidebar(
                    selected = selected,
                    onSelect = { item ->
                        paletteOpen = false
                        onSelect(item)
                    },
                    onOpenPalette = {
                        paletteOpen = false
                        onOpenPalette()
                    },
                    dense = true,
                    modifier = Modifier.weight(1f),
                    footer = statusStrip,
                )
            }
        } else {
            // The caller must apply this modifier to its root for the bottom-bar inset to take
            // effect.
            content(Modifier.padding(padding).fillMaxSize())
        }
    }
}
