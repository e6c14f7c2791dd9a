package com.seldaro.ai.ui.screens.training.wizard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.seldaro.ai.training.spec.SpecLenses
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.screens.training.Caption
import com.seldaro.ai.ui.screens.training.FailureBanner
import com.seldaro.ai.ui.screens.training.OptionRadio
import com.seldaro.ai.ui.screens.training.TrainingFormat
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.viewmodel.Loadable
import com.seldaro.ai.viewmodel.TrainingWizardViewModel
import com.seldaro.ai.viewmodel.WizardOption
import com.seldaro.ai.viewmodel.WizardUiState
import kotlinx.serialization.json.JsonPrimitive

/**
 * Lists the host's registered datasets as one radio group. Choosing one hands the whole dataset to
 * the view model, and the checked row is read back from the draft rather than kept here.
 */
@Composable
private fun RegisteredDatasets(state: WizardUiState, model: TrainingWizardViewModel) {
    when (val datasets = state.datasets) {
        // Idle shows the spinner too, so nothing blank appears before the first load starts.
        Loadable.Idle, Loadable.Loading -> LoadingState(message = "Listing the host's datasets…")
        is Loadable.Failed -> FailureBanner(
            failure = datasets.failure,
            retry = model::loadDatasets,
        )
        is Loadable.Ready -> {
            // An empty list shows only this caption, and the loop below then draws no rows.
            if (datasets.value.isEmpty()) {
                Caption("No datasets registered on this host yet.")
            }
            // Id of the dataset currently chosen in the draft, if any.
            val chosen = state.draft[SpecLenses.DATASET_TRAIN]?.get("id")
                ?.let { (it as? JsonPrimitive)?.content }
            // A null format guess or origin is dropped, so a 1200-row dataset with neither shows
            // only id, "1200 rows" and size. A blank source name falls back to the id as the
            // label.
            datasets.value.forEach { dataset ->
                val detail = listOfNotNull(
                    dataset.id,
                    "${dataset.rows} rows",
                    TrainingFormat.bytes(dataset.sizeBytes),
                    dataset.formatGuess,
                    dataset.origin,
                ).joinToString(" · ")
                // Rows are matched on id. If the draft's id is missing or not a primitive, no row
                // is checked.
                OptionRadio(
                    option = WizardOption(
                        code = dataset.id,
                        label = dataset.sourceName.ifBlank { dataset.id },
                        selectable = true,
                        description = detail,
                    ),
                    selected = chosen == dataset.id,
                    group = "dataset",
                    onSelect = { model.useRegisteredDataset(dataset) },
                )
            }
        }
    }
}

/** The Alpaca column mapping. */
@Composable
private fun AlpacaColumns(state: WizardUiState, model: TrainingWizardViewModel) {
    val columns = state.draft[SpecLenses.ALPACA_COLUMNS]
    // A missing mapping, a missing key or a non-primitive value all read as an empty string.
    fun value(key: String) = (columns?.get(key) as? JsonPrimitive)?.content.orEmpty()
    val instruction = value("instruction")
    val input = value("input")
    val output = value("output")
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        Caption("Alpaca column mapping — leave empty for instruction / input / output.")
        Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // Each field rebuilds the full mapping from its own new text plus the other two
            // current values, so editing one column keeps the others.
            OutlinedTextField(
                value = instruction,
                onValueChange = { model.update(SpecLenses.ALPACA_COLUMNS, alpacaColumnsValue(it, input, output)) },
                modifier = Modifier.weight(1f),
                label = { Text("instruction") },
                singleLine = true,
            )
            OutlinedTextField(
                value = input,
                onValueChange = { model.update(SpecLenses.ALPACA_COLUMNS, alpacaColumnsValue(instruction, it, output)) },
                modifier = Modifier.weight(1f),
                label = { Text("input") },
                singleLine = true,
            )
            OutlinedTextField(
                value = output,
                onValueChange = { model.update(SpecLenses.ALPACA_COLUMNS, alpacaColumnsValue(instruction, input, it)) },
                modifier = Modifier.weight(1f),
                label = { Text("output") },
                singleLine = true,
            )
        }
    }
}
