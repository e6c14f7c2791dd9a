package com.seldaro.ai.ui.screens.training.wizard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.seldaro.ai.platform.rememberClipboardCopy
import com.seldaro.ai.training.DatasetReport
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.screens.training.OptionRadio
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.viewmodel.RetrainDataOption
import com.seldaro.ai.viewmodel.TrainingWizardViewModel
import com.seldaro.ai.viewmodel.WizardOption
import com.seldaro.ai.viewmodel.WizardUiState

@Composable
private fun RetrainDataPanel(state: WizardUiState, model: TrainingWizardViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.Xs)) {
        // Each entry gets one radio. At most one is selected because composed holds a single
        // option, and none is when it is null. The onSelect lambda is remembered per model and
        // option so it stays the same object across recompositions.
        RetrainDataOption.entries.forEach { opt ->
            OptionRadio(
                WizardOption(opt.name, opt.label, enabled = state.composing == null, detail = opt.detail),
                selected = state.composed == opt,
                group = "retrain",
                onSelect = remember(model, opt) { { model.useRetrainData(opt) } },
            )
        }
        // Options stay disabled while a dataset is being composed.
        state.composing?.let {
            LoadingState(message = "Composing ${it.label.lowercase()} on the host…")
        }
    }
}

@Composable
fun DatasetReportView(report: DatasetReport) {
    val onCopy = rememberClipboardCopy()
    // UI tests find the report card by this tag, so renaming it breaks those lookups.
    PanelCard(Modifier.fillMaxWidth().testTag("ai.training.dataset.report")) {
        DatasetReportViewContent(report, onCopy)
    }
}
