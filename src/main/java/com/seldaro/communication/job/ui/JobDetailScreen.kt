/*
 * Renders the job currently selected in JobViewModel as a scrollable detail page beneath a top bar
 * whose back action goes through AppNavigator. The screen collects the view model's selectedJob
 * stream as Compose state, so it recomposes whenever the selection changes, and it draws nothing
 * at all while no job is selected. Headline, designation, employment type and description appear
 * as styled text blocks. The remaining fields pass through the private DetailRow helper, which
 * lays out each label beside its value in a two-column row.
 */
package com.seldaro.communication.job.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.seldaro.communication.job.viewModel.JobViewModel
import com.seldaro.ui.component.button.SeldaroButton
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

class JobDetailScreen {
    @Composable
    fun Content() {
        val viewModel = rememberViewModel { JobViewModel() }
        // An early return while the value is null skips the whole layout, top bar included, so the
        // screen stays blank and has no back button until a job is set.
        val job = viewModel.selectedJob.collectAsState().value ?: return

        // The top bar sits outside the scrolling column, so it stays fixed while the job content
        // scrolls beneath it.
        Column(modifier = Modifier.fillMaxSize()) {
            SeldaroTopBar(
                title = "Job Detail",
                onBack = { AppNavigator.shared().navigateBackSafe() }
            )

            // Padding is applied before verticalScroll, so the inset stays at the edges of the
            // viewport rather than scrolling away with the content.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(SeldaroDesignSystem.spacing.lg)
                    .verticalScroll(rememberScrollState())
            ) {
                Text(
                    text = job.headline,
                    style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                    color = MaterialTheme.colorScheme.onSurface
                )
                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xs))
                Text(
                    text = job.designation,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Medium),
                    color = MaterialTheme.colorScheme.primary
                )
                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xs))
                Text(
                    text = job.employmentType,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.md))
                Text(
                    text = job.description,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface
                )
                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.md))
                DetailRow("Openings", job.openings.toString())
                // With minExperience 2 and maxExperience 5 this reads "2 - 5 years".
                DetailRow("Experience", "${job.minExperience} - ${job.maxExperience} years")
                // Salary bounds are printed raw, with no currency or unit added.
                DetailRow("Salary", "${job.minSalary} - ${job.maxSalary}")
                DetailRow("Skills", job.skills)
                DetailRow("Company", job.companyName)
                DetailRow("City", job.city)
                // Contact person and phone share one row, joined by a bullet.
                DetailRow("Contact", "${job.contactPerson} • ${job.phone}")
                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xxl))
                SeldaroButton("Apply Now", onClick = {})
                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xxxl))
            }
        }
    }
}

/** One labelled value of the job; the label takes a fixed share of the row. */
@Composable
private fun DetailRow(label: String, value: String) {
    // Each row gets xs vertical padding, which spaces consecutive DetailRows apart without
    // separate Spacers.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = SeldaroDesignSystem.spacing.xs)) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(0.35f),
        )
        // The weights 0.35 and 0.65 add up to 1. On a 400dp row the label gets 140dp and the value
        // 260dp, so a long value such as a skills list wraps inside its own column.
        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.weight(0.65f),
        )
    }
}
