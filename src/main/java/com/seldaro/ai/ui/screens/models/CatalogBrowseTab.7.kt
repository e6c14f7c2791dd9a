package com.seldaro.ai.ui.screens.models

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.seldaro.ai.ai.catalog.ResolvedDownload
import com.seldaro.ai.engine.ModelLifecycleState
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.ModelCatalogViewModel

/**
 * Lets the person choose among the repo's quantizations.
 *
 * The recommendation is a default, not a decision: every file is reachable in
 * one tap, each shows its **real** size read from the source, and the footprint
 * is labeled as an estimate (an arithmetic bound, not a measurement).
 */
@Composable
private fun QuantizationPicker(
    choices: ModelCatalogViewModel.SelectionState.Choices,
    lifecycleStates: Map<String, ModelLifecycleState>,
    onChoose: (Int) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        Text(
            "${choices.result.candidates.size} quantization(s). Larger files are more " +
                "capable and need more memory; the sizes below are read from the source.",
            color = AiTheme.colors.textSecondary,
            style = AiTheme.type.caption,
        )
        HorizontalDivider(color = AiTheme.colors.borderSubtle)

        // The list position is the selection key. Chosen, recommended and the value passed to
        // onChoose all compare against it, so candidates must keep their order between renders.
        choices.result.candidates.forEachIndexed { index, candidate ->
            CandidateRow(
                candidate = candidate,
                isChosen = index == choices.chosenIndex,
                isRecommended = index == choices.result.recommendedIndex,
                isInstalled = lifecycleStates[candidate.modelId] is ModelLifecycleState.Installed,
                onClick = { onChoose(index) },
            )
        }

        // A refusal and a warning can both be present, and then both banners show, refusal first.
        choices.verdict.refusal?.let { ErrorBanner(it) }
        choices.verdict.warning?.let { ErrorBanner(message = it, status = AiStatus.Warning) }

        LicenseLine(choices.result.license)
    }
}

@Composable
private fun CandidateRow(
    candidate: ResolvedDownload,
    isChosen: Boolean,
    isRecommended: Boolean,
    isInstalled: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = isChosen, onClick = onClick)
        // The weight gives the text all width left beside the radio button, so long filenames wrap
        // instead of pushing it off.
        Column(modifier = Modifier.weight(1f)) {
            // When the path is blank or ends in '/', the model id is shown in place of an empty
            // name.
            Text(
                // The filename attributes the quantization; the repo is the same
                // for every candidate and would tell no one anything.
                text =
                    candidate.filePath.substringAfterLast('/').ifBlank { candidate.modelId } +
                        if (isRecommended) " \u00b7 suggested" else "",
                color = AiTheme.colors.textPrimary,
                style = AiTheme.type.code,
            )
            Text(
                text = candidateDetail(candidate) + if (isInstalled) " \u00b7 already installed" else "",
                color = AiTheme.colors.textSecondary,
                style = AiTheme.type.codeSmall,
            )
        }
    }
}

/**
 * A size of zero or below means the host gave no size, so no byte count or RAM estimate is shown
 * for it. Any positive size is formatted and paired with the RAM figure.
 */
private fun candidateDetail(candidate: ResolvedDownload): String =
    if (candidate.sizeBytes <= 0) {
        "Size not published by this host \u2014 the disk check cannot run for it."
    } else {
        "${formatBytes(candidate.sizeBytes)} \u00b7 ~${candidate.estimatedMinRamGB} GB RAM " +
            "(estimated from file size)"
    }
