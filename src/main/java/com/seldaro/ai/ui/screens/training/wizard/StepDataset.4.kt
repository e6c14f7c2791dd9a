package com.seldaro.ai.ui.screens.training.wizard

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.seldaro.ai.training.spec.SpecLenses
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.screens.training.Caption
import com.seldaro.ai.ui.screens.training.OptionRadio
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.TrainingWizardViewModel
import com.seldaro.ai.viewmodel.WizardAction
import com.seldaro.ai.viewmodel.WizardOption
import com.seldaro.ai.viewmodel.WizardUiState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Looks up a JSON object key's raw string content, or "" when absent. */
private fun alpacaColumn(args: JsonObject?, key: String): String =
    (args?.get(key) as? JsonPrimitive)?.content ?: ""

/** Writes one ALPACA column, keeping the other two. */
private fun alpacaColumnsSetFirst(
    model: TrainingWizardViewModel, second: String, third: String, first: String,
) {
    // The edited column comes last in the parameter list, but the action always takes the columns
    // in first, second, third order, so each setter reorders its arguments here.
    model.dispatch(WizardAction.SetAlpacaColumns(first, second, third))
}

private fun alpacaColumnsSetSecond(
    model: TrainingWizardViewModel, first: String, third: String, second: String,
) {
    model.dispatch(WizardAction.SetAlpacaColumns(first, second, third))
}

private fun alpacaColumnsSetThird(
    model: TrainingWizardViewModel, first: String, second: String, third: String,
) {
    model.dispatch(WizardAction.SetAlpacaColumns(first, second, third))
}

/** Evaluation source: default split, custom split, a separate file on the host, or none. */
@Composable
private fun EvalChoice(state: WizardUiState, model: TrainingWizardViewModel) {
    val eval = state.draft[SpecLenses.DATASET_EVAL]
    val kind = EvalRefs.kind(eval)
    // The share text starts at "5" and survives recreation; it is not read from the stored eval
    // reference.
    var split by rememberSaveable { mutableStateOf("5") }
    // The path is seeded from the draft only on first composition; later draft changes do not
    // update it.
    var path by rememberSaveable {
        mutableStateOf((eval?.get("path") as? JsonPrimitive)?.content ?: "")
    }

    OptionRadio(
        option = WizardOption("default", "Split off 5 % (default)", true,
            subtitle = "seeded; at most 2000 examples"),
        selected = kind == "default", group = "eval",
        onSelect = { model.dispatch(WizardAction.SetEvalRef(null)) },
    )
    // If EvalRefs.split yields null for the current text, selecting this card dispatches nothing.
    OptionRadio(
        option = WizardOption("split", "Split off a custom share", true, subtitle = "(0, 50] %"),
        selected = kind == "split", group = "eval",
        onSelect = { EvalRefs.split(split)?.let { model.dispatch(WizardAction.SetEvalRef(it)) } },
    )
    // Each keystroke dispatches only text that parses; unparsable text leaves the previous
    // reference in place.
    if (kind == "split") {
        OutlinedTextField(
            value = split, onValueChange = { text ->
                split = text
                EvalRefs.split(text)?.let { model.dispatch(WizardAction.SetEvalRef(it)) }
            },
            label = { Text("Eval share (%)") },
            singleLine = true,
        )
    }
    // This one card stands for every file-based kind: path, dataset and hf.
    OptionRadio(
        option = WizardOption("path", "A separate eval file on the host", true),
        selected = kind == "path" || kind == "dataset" || kind == "hf", group = "eval",
        // Selecting the card commits an already typed path; with no path typed nothing is dispatched.
        onSelect = {
            if (path.isNotBlank()) {
                model.dispatch(WizardAction.SetEvalRef(ref("source" to "path", "path" to path)))
            }
        },
    )
    // The field stays visible once a path is typed, even under another kind. Clearing it
    // dispatches null, which is the same as choosing the default split.
    if (kind == "path" || path.isNotBlank()) {
        OutlinedTextField(
            value = path, onValueChange = {
                path = it
                model.dispatch(WizardAction.SetEvalRef(
                    if (it.isBlank()) null else ref("source" to "path", "path" to it)))
            },
            label = { Text("Eval file path") },
            singleLine = true, textStyle = AiTheme.type.code, modifier = Modifier.fillMaxWidth(),
        )
    }
    // EvalRefs.NONE is distinct from null: null means the default split.
    OptionRadio(
        option = WizardOption("none", "No evaluation", true,
            subtitle = "not recommended: no eval loss, no baseline comparison, no gate"),
        selected = kind == "none", group = "eval",
        onSelect = { model.dispatch(WizardAction.SetEvalRef(EvalRefs.NONE)) },
    )
    if (kind == "none") {
        Caption("Without eval data the run cannot show whether it improved on the base.",
            tone = AiStatus.Warning)
    }
}

// ---- retrain panel ----------------------------------------------------------------------

/** Data-step panel for a retrain, titled after the parent model or, failing that, the parent job. */
@Composable
private fun RetrainDataPanel(state: WizardUiState, model: TrainingWizardViewModel) {
    // Nothing is drawn unless the wizard is retraining.
    val retrain = state.retrain ?: return
    PanelCard(
        title = "Retrain from ${retrain.parentModelId ?: retrain.parentJobId}",
        modifier = Modifier.fillMaxWidth(),
    ) { retrainPanelContent(state, model, this) }
}
