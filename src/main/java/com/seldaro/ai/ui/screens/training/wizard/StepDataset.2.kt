package com.seldaro.ai.ui.screens.training.wizard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.seldaro.ai.ui.screens.training.Caption
import com.seldaro.ai.ui.screens.training.TrainingEnvironment
import com.seldaro.ai.ui.screens.training.TrainingFormat
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.TrainingWizardViewModel
import com.seldaro.ai.viewmodel.UploadProgress
import com.seldaro.ai.viewmodel.WizardAction
import com.seldaro.ai.viewmodel.WizardOption
import com.seldaro.ai.viewmodel.WizardUiState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@Composable
private fun absolutePathHint(environment: TrainingEnvironment, state: WizardUiState) {
    Text("Absolute .jsonl path on ${environment.label(state.host)}")
}

/** The currently selected dataset source. */
private fun dataSourceOf(state: MutableState<DataSource>): DataSource = state.value

/** Switch the selected dataset source. */
private fun selectSource(source: DataSource, state: MutableState<DataSource>) {
    setSource(state, source)
}

/** The content of the primitive stored under [key], or "" when [present] is false or the
 *  key holds no primitive. */
private fun jsonText(present: Boolean, obj: JsonObject?, key: String): String =
    if (present) {
        (obj?.get(key) as? JsonPrimitive)?.content ?: ""
    } else {
        ""
    }

/** Stores a Hugging Face reference as the training ref; parts not given keep their current values. */
private fun writeHubRef(
    currentRepo: String,
    currentRevision: String,
    currentSplit: String,
    currentConfig: String,
    model: TrainingWizardViewModel,
    repo: String = currentRepo,
    revision: String = currentRevision,
    split: String = currentSplit,
    config: String = currentConfig,
) {
    // All five keys are always written, so changing one part means passing the other four current
    // values, which the defaults do.
    model.dispatch(
        WizardAction.SetTrainRef(
            ref(
                "source" to "hf",
                "repo" to repo,
                "revision" to revision,
                "split" to split,
                "config" to config,
            ),
        ),
    )
}

/** Dispatch a dataset-format selection. */
private fun dispatchFormat(model: TrainingWizardViewModel, option: WizardOption) {
    // The option's value is dispatched, not its display label.
    model.dispatch(WizardAction.SetDatasetFormat(option.value))
}

@Composable
private fun FormatChip(
    option: WizardOption,
    selected: Boolean,
    onClick: () -> Unit,
) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = {
            Text(
                text = option.label,
                style = AiTheme.type.caption,
            )
        },
        modifier = Modifier.testTag("ai.training.option.format." + option.value),
    )
}

/** A progress line for the hashing or uploading of a dataset file. */
@Composable
private fun UploadLine(progress: UploadProgress) {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        LinearProgressIndicator(
            progress = remember(progress) {
                {
                    // A zero total would divide to NaN or infinity, so the bar stays empty until
                    // the size is known. Otherwise the ratio is clamped, so 512 of 2048 bytes
                    // shows 0.25 and an overshoot like 3000 of 2048 shows a full bar.
                    if (progress.bytesTotal > 0) {
                        (progress.bytesDone.toFloat() / progress.bytesTotal).coerceIn(0f, 1f)
                    } else {
                        0f
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            color = AiTheme.colors.accent,
            trackColor = AiTheme.colors.borderSubtle,
        )
        // Every phase other than HASHING is labelled "Uploading".
        Caption(
            "${if (progress.phase == UploadProgress.Phase.HASHING) "Hashing" else "Uploading"} " +
                "${progress.fileName} — ${TrainingFormat.bytes(progress.bytesDone)} of ${TrainingFormat.bytes(progress.bytesTotal)}",
        )
    }
}
