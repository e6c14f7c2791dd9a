/*
 * Shows the app's current project scope as a clickable pill and lets the user change it from a
 * dropdown. The composable reads the directory list and the active directory from a Koin-provided
 * AppViewModel as Compose state, so any change the view model emits recomposes the label and the
 * check marks. Picking an entry closes the menu and hands the choice to the view model, which owns
 * the scope. This code keeps only whether the menu is open and the hover state. ScopeMenuItem
 * draws each selectable row.
 */
package com.seldaro.ai.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.AppViewModel
import org.koin.compose.viewmodel.koinViewModel

/**
 * Public so other code can show or compare the same text. It is both the pill label when nothing
 * is scoped and the first menu entry.
 */
const val ALL_PROJECTS = "All projects"

/**
 * Caps the dropdown width so long directory names ellipsize instead of widening the menu.
 */
private val MenuMaxWidth = 280.dp

/**
 * The project scope switcher.
 *
 * A compact dropdown that picks which approved local directory the app is
 * scoped to — "All projects" plus one entry per approved directory.
 */
@Composable
fun ProjectScopeSwitcher(
    dense: Boolean,
    onAddProject: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AiTheme.colors
    val vm: AppViewModel = koinViewModel()
    val directories by vm.directories.collectAsState()
    val active by vm.activeDirectory.collectAsState()
    // Local to this composable. Every menu action sets it back to false before calling into the
    // view model.
    var open by remember { mutableStateOf(false) }

    // One interaction source feeds both hoverable and clickable, and clickable gets no indication.
    // The background swap below is therefore the only pointer feedback.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val pillShape = RoundedCornerShape(AiRadius.sm)

    // A null active directory means no scope, so the label falls back to ALL_PROJECTS.
    val label = active?.name ?: ALL_PROJECTS

    // The DropdownMenu is a sibling of the pill inside this Box, so it opens anchored to the pill.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (dense) 28.dp else 40.dp)
                .clip(pillShape)
                // Hover swaps the resting panel background for the hover surface.
                .background(if (hovered) colors.hover else colors.panelAlt, pillShape)
                .border(AiRadius.hairline, colors.border, pillShape)
                .hoverable(source)
                .clickable(source, indication = null, onClick = { open = true })
                .padding(horizontal = AiSpacing.sm),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Default.FolderOpen,
                contentDescription = "Project scope",
                modifier = Modifier.size(14.dp),
                tint = if (active != null) colors.accent else colors.textSecondary,
            )
            // The weight gives the label all the width left after the two icons. A long name
            // ellipsizes while the arrow stays visible.
            Text(
                label,
                modifier = Modifier.weight(1f),
                color = colors.textPrimary,
                style = AiTheme.type.caption,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
            Icon(
                Icons.Default.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = colors.textTertiary,
            )
        }

        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            modifier = Modifier.widthIn(max = MenuMaxWidth),
        ) {
            // All projects — clears the scope.
            ScopeMenuItem(
                label = ALL_PROJECTS,
                checked = active == null,
                onClick = { open = false; vm.scopeToAllProjects() },
            )
            // With no approved directories, the menu holds just All projects, one divider and Add
            // project.
            if (directories.isNotEmpty()) {
                HorizontalDivider(color = colors.borderSubtle)
                // Rows are matched to the active directory by id, but selecting one passes the
                // path to scopeToProject. With no active directory every row is unchecked and only
                // All projects shows the check.
                directories.forEach { d ->
                    ScopeMenuItem(
                        label = d.name,
                        checked = active?.id == d.id,
                        onClick = { open = false; vm.scopeToProject(d.path) },
                    )
                }
            }
            HorizontalDivider(color = colors.borderSubtle)
            // Calls requestAddProject on the view model first, then runs the caller's onAddProject
            // callback.
            DropdownMenuItem(
                text = { Text("Add project…") },
                leadingIcon = {
                    Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(16.dp))
                },
                onClick = {
                    open = false
                    vm.requestAddProject()
                    onAddProject()
                },
            )
        }
    }
}

/**
 * Draws one selectable scope row. When checked, the label turns semibold and an accent-colored
 * check icon fills the leading slot. Otherwise the slot stays empty.
 */
@Composable
private fun ScopeMenuItem(label: String, checked: Boolean, onClick: () -> Unit) {
    DropdownMenuItem(
        text = {
            Text(
                label,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
                fontWeight = if (checked) FontWeight.SemiBold else FontWeight.Normal,
                style = AiTheme.type.body,
            )
        },
        leadingIcon = {
            if (checked) {
                Icon(
                    Icons.Default.Check,
                    contentDescription = "Current scope",
                    modifier = Modifier.size(16.dp),
                    tint = AiTheme.colors.accent,
                )
            }
        },
        onClick = onClick,
    )
}
