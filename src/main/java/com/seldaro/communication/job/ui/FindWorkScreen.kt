/*
 * Renders a job feed screen that asks JobViewModel to retrieve jobs when it is first composed and
 * collects its job list as Compose state. The list is filtered locally by a typed search text and
 * split into part-time, one-time and all other categories, shown in that order in one lazy list.
 * Search keeps a job when its headline or designation contains the text, ignoring case, and a
 * blank query keeps every job. ServiceItem separately draws a labelled circular icon tile.
 */
package com.seldaro.communication.job.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import com.seldaro.ui.theme.SeldaroDesignSystem
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.seldaro.communication.job.viewModel.JobViewModel
import com.seldaro.core.feature.job.model.JobCategory
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.navigation.navigator.AppNavigator

/**
 * Lays out a fixed-width column with the icon centred in a tinted circle above a centred label,
 * and the name also serves as the icon's content description.
 */
@Composable
internal fun ServiceItem(name: String, icon: ImageVector) {
  Column(
      Modifier.width(SeldaroDesignSystem.spacing.rowHeight),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // Primary colour at 10% alpha gives the circle a faint tint behind the icon, which is drawn in
    // full primary colour.
    Box(
        modifier =
            Modifier.size(SeldaroDesignSystem.spacing.touchPlus)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.1f)),
        contentAlignment = Alignment.Center,
    ) {
      Icon(
          imageVector = icon,
          contentDescription = name,
          modifier = Modifier.size(SeldaroDesignSystem.spacing.sectionGap),
          tint = MaterialTheme.colorScheme.primary,
      )
    }
    Spacer(Modifier.height(SeldaroDesignSystem.spacing.xs))
    // With maxLines = 1, a name too long for the column width is cut off instead of wrapping, so
    // tiles in a row keep the same height.
    Text(
        name,
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.labelSmall,
        textAlign = TextAlign.Center,
        maxLines = 1,
    )
  }
}

/**
 * FindWorkScreen - Job feed screen.
 * Shows a filtered feed of jobs with Part Time and One Time jobs prioritized at the top.
 * PART TIME section first, then ONE TIME section, then other categories.
 */
class FindWorkScreen {
    
    /**
     * Each new list from the view model's allJobs flow recomposes this function and reruns the
     * three category filters below.
     */
    @Composable
    fun Content() {
        val viewModel = rememberViewModel { JobViewModel() }
        val jobs by viewModel.allJobs.collectAsState()
        // The query lives only in this composable's remembered state, apart from the repository's
        // searchQuery flow, and plain remember keeps it only while the screen stays in
        // composition.
        var searchQuery by remember { mutableStateOf("") }
        
        // Filter jobs by category
        val partTimeJobs = remember(jobs, searchQuery) {
            // The filter is recomputed only when jobs or searchQuery changes. For example, the
            // query "cook" matches a part-time job with the headline "Line Cook" because case is
            // ignored, while a query of only spaces counts as blank and keeps every part-time job.
            jobs.filter { 
                it.category == JobCategory.PART_TIME &&
                        (searchQuery.isBlank() || 
                         it.headline.contains(searchQuery, ignoreCase = true) ||
                         it.designation.contains(searchQuery, ignoreCase = true))
            }
        }
        val oneTimeJobs = remember(jobs, searchQuery) {
            // The category checks in the three filters exclude one another, so a job that matches
            // the query lands in exactly one section.
            jobs.filter {
                it.category == JobCategory.ONE_TIME &&
                        (searchQuery.isBlank() || 
                         it.headline.contains(searchQuery, ignoreCase = true) ||
                         it.designation.contains(searchQuery, ignoreCase = true))
            }
        }
        val otherJobs = remember(jobs, searchQuery) {
            // This filter takes every JobCategory value other than the two prioritised ones, so no
            // job is left out of the feed because of its category.
            jobs.filter {
                it.category != JobCategory.PART_TIME && it.category != JobCategory.ONE_TIME &&
                        (searchQuery.isBlank() || 
                         it.headline.contains(searchQuery, ignoreCase = true) ||
                         it.designation.contains(searchQuery, ignoreCase = true))
            }
        }

        // The effect is keyed on a constant, so it runs once when Content enters composition and
        // is not restarted by recompositions caused by new jobs or typing.
        LaunchedEffect(true) {
            viewModel.retrieve()
        }
        
        // innerPadding from Scaffold is applied to the column so its content clears the scaffold's
        // insets, and the list below takes the remaining height through weight(1f), which gives it
        // a bounded area to scroll in.
        Scaffold(
            floatingActionButton = { }
        ) { innerPadding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
            ) {
                // Top Bar with title and back
                SeldaroTopBar(
                    title = "Find Work",
                    onBack = { AppNavigator.shared().navigateBackSafe() }
                )

                // Search and filter row
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = SeldaroDesignSystem.spacing.md, vertical = SeldaroDesignSystem.spacing.xs),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.sm)
                ) {
                    // Search field
                    OutlinedTextField(
                        value = searchQuery,
                        onValueChange = { searchQuery = it },
                        modifier = Modifier
                            .weight(1f)
                            .height(SeldaroDesignSystem.spacing.touchCompact),
                        placeholder = { },
                        leadingIcon = { },
                        singleLine = true,
                        shape = SeldaroDesignSystem.shapes.medium,
                        colors = androidx.compose.material3.OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            unfocusedBorderColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                            focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLow,
                            unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLow
                        )
                    )
                    
                    // Filter button
                    IconButton(
                        onClick = { },
                        modifier = Modifier
                            .size(SeldaroDesignSystem.spacing.minTouch)
                            .background(
                                MaterialTheme.colorScheme.primary,
                                SeldaroDesignSystem.shapes.medium
                            )
                    ) {

                    }
                }
                
                // Job list
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(top = SeldaroDesignSystem.spacing.sm)
                ) {
                    item {

                    }
                    
                    item {

                    }
                    
                    // Part Time jobs
                    if (partTimeJobs.isNotEmpty()) {
                        item {

                        }

                        // Items are keyed by job id so they keep their identity when the list
                        // changes. All three sections share one LazyColumn, so ids must be unique
                        // across them, because LazyColumn rejects duplicate keys at runtime.
                        items(
                            partTimeJobs,
                            key = { it.id }
                        ) { job ->
                            FindWorkScreenJobItem(
                                job = job,
                                screenViewModel = viewModel
                            )
                        }
                    }
                    
                    // One Time jobs
                    if (oneTimeJobs.isNotEmpty()) {
                        item {

                        }
                        
                        // One-time jobs follow the part-time section and reuse the same item
                        // composable and view model.
                        items(
                            oneTimeJobs,
                            key = { it.id }
                        ) { job ->
                            FindWorkScreenJobItem(
                                job = job,
                                screenViewModel = viewModel
                            )
                        }
                    }
                    
                    // Other categories
                    if (otherJobs.isNotEmpty()) {

                        // Unlike the two sections above, the remaining categories have no separate
                        // item before their jobs, and the section is skipped when the filter
                        // leaves it empty.
                        items(
                            otherJobs,
                            key = { it.id }
                        ) { job ->
                            FindWorkScreenJobItem(
                                job = job,
                                screenViewModel = viewModel
                            )
                        }
                    }
                    
                    item {

                    }
                }
            }
        }
    }
}
