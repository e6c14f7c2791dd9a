package com.seldaro.ai.ui.screens.training.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobState
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing

/**
 * Phase timeline — a compact wrapping row of status pills, one per known phase
 * of the job kind, plus the live custom phase when it doesn't fit the known
 * set. Pure presentation over [PhaseTimelineModel]; an empty model renders
 * nothing (e.g. provisioning).
 */
@Composable
fun PhaseTimeline(
    kind: JobKind,
    state: JobState,
    phase: String?,
    modifier: Modifier = Modifier,
) {
    val entries = PhaseTimelineModel.of(kind, state, phase)
    // Returning before FlowRow means a provisioning job takes up no layout space and leaves no
    // spacing behind.
    if (entries.isEmpty()) return
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
    ) {
        entries.forEach { (name, status) ->
            StatusPill(
                text = PhaseTimelineModel.label(name),
                status = when (status) {
                    // This `when` covers every PhaseStatus, so adding a new status will not
                    // compile until it is mapped here.
                    PhaseStatus.DONE -> AiStatus.Success
                    PhaseStatus.CURRENT -> AiStatus.Info
                    PhaseStatus.FAILED -> AiStatus.Danger
                    PhaseStatus.PENDING -> AiStatus.Neutral
                },
                pulse = status == PhaseStatus.CURRENT,
            )
        }
    }
}
