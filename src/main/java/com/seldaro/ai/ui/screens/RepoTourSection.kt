/*
 * Lets the user pick one indexed project, build a step-by-step tour of it, read each step as a
 * card and copy the whole tour as Markdown. Three remembered values drive the screen: the selected
 * project id, the last built tour and a running flag. The chips and the ActiveProjectScope
 * callback write the id. The primary button launches RepoOnboardingService.buildTour in a
 * coroutine and stores the result. While the build runs, the running flag disables the button and
 * shows a loading indicator.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.seldaro.ai.mcp.PackScope
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.onboarding.RepoOnboardingService
import com.seldaro.ai.platform.rememberClipboardCopy
import com.seldaro.ai.ui.components.EmptyState
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

import kotlinx.coroutines.launch

import org.koin.compose.koinInject

/**
 * Tour this repo — walks an unfamiliar indexed project step by step.
 */
@Composable
fun RepoTourSection(
    directories: List<IndexedDirectory>,
    modifier: Modifier = Modifier,
) {
    val service = koinInject<RepoOnboardingService>()
    val scope = rememberCoroutineScope()
    val copyToClipboard = rememberClipboardCopy()

    // Starts as null, so no chip is selected and the start button stays disabled until a chip is
    // tapped or the scope callback supplies an id.
    var selectedId by remember { mutableStateOf<Long?>(null) }
    // Holds the most recently built tour. Changing the selection does not clear it, so the shown
    // tour stays until the next build replaces it.
    var tour by remember { mutableStateOf<RepoOnboardingService.RepoTour?>(null) }
    var running by remember { mutableStateOf(false) }

    // Receives the directory list and a callback that writes the chosen id into selectedId; which
    // id arrives is decided inside ActiveProjectScope.
    ActiveProjectScope(directories, true) { selectedId = it }

    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
        SectionLabel("Tour this repo")
        Text(
            "A walkthrough of one indexed project — what it is, how it is laid out, " +
                "how work flows through it, the conventions, the tests, and the decisions " +
                "behind it. Every step is assembled from the local index on this machine.",
            style = AiTheme.type.caption,
            color = AiTheme.colors.textSecondary,
        )

        if (directories.isEmpty()) {
            PanelCard(modifier = Modifier.fillMaxWidth()) {
                EmptyState(
                    title = "No project is indexed yet",
                    description = "Open a project on the Projects screen. A tour built from nothing ends every step the same way: 'not indexed yet'.",
                )
            }
            // Leaves only the Column lambda, so the label, caption and empty card still render,
            // but no chips, buttons or tour appear.
            return@Column
        }

        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            directories.forEach { dir ->
                FilterChip(
                    selected = selectedId == dir.id,
                    onClick = { selectedId = dir.id },
                    label = { Text(dir.name, style = AiTheme.type.caption) },
                )
            }
        }

        // Resolves the id against the current list each composition. If the id is null or no
        // longer in the list, dir is null and the start button is disabled.
        val dir = directories.firstOrNull { it.id == selectedId }

        Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            PrimaryButton(
                if (tour == null) "Start the tour" else "Rebuild the tour",
                onClick = {
                    if (dir != null) {
                        // Set before the coroutine starts so the button disables at once and
                        // repeat taps cannot start a second build alongside the first.
                        running = true
                        scope.launch {
                            try {
                                // Each successful build replaces the previous tour. The label
                                // switches from "Start the tour" to "Rebuild the tour" once any
                                // tour exists.
                                tour = service.buildTour(PackScope.ProjectId(dir.id), dir.name)
                            } finally {
                                // Runs whether buildTour returns or throws, so the loading
                                // indicator cannot stay on and the button is re-enabled after the
                                // call ends.
                                running = false
                            }
                        }
                    }
                },
                enabled = dir != null && !running,
                icon = Icons.Default.Explore,
            )
            // Copy is offered only once a tour exists. It renders Markdown from the tour captured
            // in this composition.
            tour?.let { current ->
                SecondaryButton(
                    "Copy as Markdown",
                    onClick = { copyToClipboard(service.renderMarkdown(current)) },
                    icon = Icons.Default.ContentCopy,
                )
            }
        }

        if (running) {
            LoadingState(label = "Reading the index…")
        }

        // The caption reports grounded against total stops, for example 5 of 7 when two stops came
        // back with nothing from the index.
        tour?.let { current ->
            Text(
                "${current.groundedStops} of ${current.stops.size} steps found something in the " +
                    "index. A step with nothing means the index has not seen it — not that the " +
                    "project lacks it.",
                style = AiTheme.type.caption,
                color = AiTheme.colors.textTertiary,
            )

            // One card per step.
            current.stops.forEach { stop ->
                PanelCard(modifier = Modifier.fillMaxWidth(), title = stop.title) {
                    // Each stop shows its body, or its unavailableReason when the body is null, or
                    // an empty line when both are null. Ungrounded stops use the fainter tertiary
                    // colour.
                    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                        Text(stop.question, style = AiTheme.type.bodyStrong, color = AiTheme.colors.textPrimary)
                        HorizontalDivider(color = AiTheme.colors.borderSubtle)
                        // A step without a body shows why it has nothing instead.
                        Text(
                            stop.body ?: stop.unavailableReason.orEmpty(),
                            modifier = Modifier.padding(top = AiSpacing.xs),
                            style = AiTheme.type.caption,
                            color = if (stop.isGrounded) AiTheme.colors.textSecondary else AiTheme.colors.textTertiary,
                        )
                    }
                }
            }
        }
    }
}
