/*
 * Shows every task in one scrolling list, grouped by status, under a top bar and a search row,
 * with a floating button that opens task creation. Task data comes from the view model's allTasks
 * stream, which Compose collects as state, so each emission recomposes the screen. A one-time
 * effect asks the view model to load tasks, and the list then regroups whenever a new task list
 * arrives. Tapping a card first records the task in the view model, then navigates to the detail
 * route with the task's id.
 */
package com.seldaro.communication.task.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.seldaro.communication.task.viewModel.TaskViewModel
import com.seldaro.core.feature.task.model.TaskStatus
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.communication.seldaro.navigation.route.SeldaroAppNavRoute
import com.seldaro.communication.task.ui.component.TaskCard
import com.seldaro.core.navigation.NavArgs
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

class TaskListScreen {

    @Composable
    fun Content() {
        val viewModel: TaskViewModel = rememberViewModel { TaskViewModel() }
        // Delegating with by gives a plain task list, and every new value from allTasks triggers
        // recomposition of the readers below.
        val tasks by viewModel.allTasks.collectAsState()
        // Kept in remembered mutable state so typed text survives recomposition; the text field
        // reads it and writes each edit back here.
        val query = remember { mutableStateOf("") }

        // The key is a constant, so retrieve runs once when Content enters composition, not on
        // every recomposition. It runs again only if Content leaves composition and comes back.
        LaunchedEffect(true) { viewModel.retrieve() }

        Scaffold(
            floatingActionButton = {
                FloatingActionButton(
                    onClick = { AppNavigator.shared().navigate(SeldaroAppNavRoute.createTask, NavArgs()) },
                    containerColor = MaterialTheme.colorScheme.primary
                ) {
                    Icon(Icons.Default.Add,"Add Task", tint = Color.White)
                }
            }
        ) { padding ->
            Column(modifier = Modifier.fillMaxSize().padding(padding)) {
                SeldaroTopBar(
                    title = "All Tasks",
                    onBack = { AppNavigator.shared().navigateBackSafe() }
                )

                // Search Row
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = SeldaroDesignSystem.spacing.md, vertical = SeldaroDesignSystem.spacing.xs),
                    horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.sm),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the field all the row width left after the fixed-size
                    // button beside it.
                    OutlinedTextField(
                        value = query.value,
                        onValueChange = { query.value = it },
                        modifier = Modifier.weight(1f).height(SeldaroDesignSystem.spacing.touchCompact),
                        placeholder = { Text("Search projects...") },
                        leadingIcon = { Icon(Icons.Default.Search, null, modifier = Modifier.size(20.dp)) },
                        singleLine = true,
                        shape = SeldaroDesignSystem.shapes.medium,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLow,
                            unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLow,
                            focusedBorderColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            unfocusedBorderColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
                        )
                    )
                    IconButton(
                        onClick = { },
                        modifier = Modifier.size(SeldaroDesignSystem.spacing.minTouch)
                            .background(MaterialTheme.colorScheme.primary, SeldaroDesignSystem.shapes.medium)
                    ) {
                        Icon(Icons.Default.Tune, null, tint = Color.White)
                    }
                }

                // Regroups only when the tasks value changes, not on every recomposition. groupBy
                // keeps the original order inside each group: [A in progress, B completed, C in
                // progress] gives IN_PROGRESS → [A, C] and COMPLETED → [B].
                val groupedByStatus = remember(tasks) { tasks.groupBy { it.status } }
                // Sections render in this fixed order, whatever order the tasks arrive in, and a
                // task whose status is not in this list is not shown.
                val sections = listOf(TaskStatus.IN_PROGRESS, TaskStatus.COMPLETED, TaskStatus.CANCELLED)

                // weight(1f) inside the Column makes the list take the height left below the top
                // bar and search row, and the list scrolls within it.
                LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
                    for (status in sections) {
                        // A status with no tasks has no map entry, so the fallback empty list
                        // makes the check below skip that section.
                        val sectionTasks = groupedByStatus[status] ?: emptyList()
                        if (sectionTasks.isNotEmpty()) {
                            // All sections add items to the same LazyColumn, so task ids must be
                            // unique across all sections; Compose rejects duplicate keys.
                            items(sectionTasks, key = { it.id }) { task ->
                                TaskCard(task) {
                                    // The tapped task is stored in the view model before
                                    // navigating, and its id is also passed in the navigation
                                    // arguments.
                                    viewModel.selectTask(it)
                                    AppNavigator.shared().navigate(SeldaroAppNavRoute.taskDetail, NavArgs(id = it.id))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
