/*
 * Shows generated samples grouped by prompt and lets the user rate each ratable output as good or
 * bad, or submit a corrected version. It also provides a dialog for starting a new comparison.
 * SampleCompare draws one card per row and turns button clicks into ModelTestSample values through
 * ratingOf, then passes them to onRate. Choosing "Correct…" stores the row and output in local
 * state, which opens CorrectionDialog; saving there records a BAD verdict carrying the corrected
 * text. CompareRequestDialog keeps the prompt text and baseline in local state, checks them
 * through ComparePrompts and builds a CompareRequest for onStart.
 */
package com.seldaro.ai.ui.screens.training.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.seldaro.ai.training.CompareRequest
import com.seldaro.ai.training.ModelTestSample
import com.seldaro.ai.training.Verdict
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Side‑by‑side samples per prompt with a one‑click **good / bad** rating per output and a
 * correction editor.
 */
@Composable
fun SampleCompare(
    rows: List<SampleRow>,
    jobId: String,
    onRate: (ModelTestSample) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AiTheme.colors
    // Holds the row and output whose correction dialog is open, and null while no dialog is shown.
    // It lives in remember, so it survives recomposition but not a configuration change.
    var correcting by remember { mutableStateOf<Pair<SampleRow, SampleOutput>?>(null) }

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
        // The hint appears only when there are no rows; the surrounding Column is still laid out
        // either way.
        if (rows.isEmpty()) {
            Text(
                "No samples yet — they are generated at the end of a run (evaluation.samples).",
                color = colors.textSecondary,
                style = AiTheme.type.caption,
            )
        }
        rows.forEach { row ->
            PanelCard(modifier = Modifier.fillMaxWidth().testTag("ai.training.sample.${row.promptId}")) {
                Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                    Text(row.promptText, color = colors.textPrimary, style = AiTheme.type.bodyStrong)
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
                        verticalArrangement = Arrangement.spacedBy(AiSpacing.md),
                    ) {
                        // Each output becomes one column inside the FlowRow. weight(1f) splits the
                        // width of a line evenly among the outputs that land on that line, and
                        // heightIn keeps each column at least 40dp tall.
                        row.outputs.forEach { output ->
                            Column(
                                modifier = Modifier.weight(1f).heightIn(min = 40.dp),
                                verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
                            ) {
                                // The "base" variant gets a neutral pill and any other variant
                                // gets an info pill, so the baseline stands out from the other
                                // outputs.
                                StatusPill(
                                    output.variant,
                                    if (output.variant == "base") AiStatus.Neutral else AiStatus.Info,
                                )
                                Text(output.text, color = colors.textPrimary, style = AiTheme.type.bodyRead)
                                // Rating buttons appear only when the output has a modelId, which
                                // matches the first null check in ratingOf. If row.prompt is null,
                                // the buttons still show, but ratingOf returns null and a click
                                // reports nothing.
                                if (output.modelId != null) {
                                    Row(
                                        horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        GhostButton(
                                            "Good",
                                            onClick = { ratingOf(row, output, jobId, Verdict.GOOD, null)?.let(onRate) },
                                            icon = Icons.Default.ThumbUp,
                                            size = AiButtonSize.Compact,
                                        )
                                        GhostButton(
                                            "Bad",
                                            onClick = { ratingOf(row, output, jobId, Verdict.BAD, null)?.let(onRate) },
                                            icon = Icons.Default.ThumbDown,
                                            size = AiButtonSize.Compact,
                                        )
                                        GhostButton(
                                            "Correct…",
                                            onClick = { correcting = row to output },
                                            icon = Icons.Default.Edit,
                                            size = AiButtonSize.Compact,
                                        )
                                    }
                                } else {
                                    // An output that cannot be rated shows its reason instead of
                                    // buttons. If notRatableReason is also null, nothing appears
                                    // below the text.
                                    output.notRatableReason?.let {
                                        Text(it, color = colors.textTertiary, style = AiTheme.type.caption)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The pair is destructured back into its row and output. Saving reports a BAD verdict with the
    // corrected text and then clears the state, which closes the dialog. Dismissing clears the
    // state without reporting anything.
    correcting?.let { (row, output) ->
        CorrectionDialog(
            original = output.text,
            onDismiss = { correcting = null },
            onSave = { corrected ->
                ratingOf(row, output, jobId, Verdict.BAD, corrected)?.let(onRate)
                correcting = null
            },
        )
    }
}

/**
 * Builds a compare-sourced ModelTestSample, or returns null when the output has no modelId or the
 * row has no prompt. The correction is trimmed and blank becomes null. For example, "  fixed \n"
 * is stored as "fixed", while "   " or a null correction is stored as null.
 */
fun ratingOf(
    row: SampleRow,
    output: SampleOutput,
    jobId: String,
    verdict: Verdict,
    correction: String?,
): ModelTestSample? {
    val modelId = output.modelId ?: return null
    val prompt = row.prompt ?: return null
    return ModelTestSample(
        modelId = modelId,
        compareModelId = output.compareModelId,
        jobId = jobId,
        source = ModelTestSample.SOURCE_COMPARE,
        prompt = prompt,
        output = output.text,
        verdict = verdict,
        correction = correction?.trim()?.takeIf { it.isNotEmpty() },
    )
}

@Composable
fun CorrectionDialog(
    original: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
) {
    // The editor starts from the original output text. remember has no key here, but the dialog
    // leaves composition whenever correcting is null, so each time it opens it starts fresh from
    // the chosen output.
    var text by remember { mutableStateOf(original) }
    // Save is enabled only when the text is non-blank and differs from the original. The
    // comparison uses the untrimmed text, so adding only trailing spaces enables Save even though
    // ratingOf later trims them away.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            PrimaryButton(
                "Save correction",
                onClick = { onSave(text) },
                enabled = text.isNotBlank() && text != original,
            )
        },
        dismissButton = { SecondaryButton("Cancel", onClick = onDismiss) },
        title = { Text("Correction", style = AiTheme.type.heading) },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.fillMaxWidth().testTag("ai.training.correction"),
                textStyle = AiTheme.type.body,
                minLines = 4,
            )
        },
    )
}

/**
 * The compare-request dialog — enter the prompts to compare, optionally a baseline, then
 * fire [onStart].
 */
@Composable
fun CompareRequestDialog(
    modelId: String,
    suggestedCompareTo: String?,
    busy: Boolean,
    onDismiss: () -> Unit,
    onStart: (CompareRequest) -> Unit,
) {
    // The prompt text starts empty each time the dialog enters composition.
    var promptsText by remember { mutableStateOf("") }
    // The baseline is prefilled from suggestedCompareTo, or starts empty when there is no
    // suggestion.
    var compareTo by remember { mutableStateOf(suggestedCompareTo ?: "") }
    // The validation message is recomputed from the current text on every recomposition.
    val promptError = ComparePrompts.error(promptsText)

    // Start is enabled only when parsing yields at least one prompt and no request is busy. On
    // click the text is parsed again, and a baseline that is blank after trimming is sent as null.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            PrimaryButton(
                "Start compare",
                onClick = {
                    onStart(
                        CompareRequest(
                            model = modelId,
                            compareTo = compareTo.trim().ifEmpty { null },
                            prompts = ComparePrompts.parse(promptsText),
                        ),
                    )
                },
                modifier = Modifier.testTag("ai.training.compare.start"),
                enabled = ComparePrompts.parse(promptsText).isNotEmpty() && !busy,
                loading = busy,
            )
        },
        dismissButton = { SecondaryButton("Cancel", onClick = onDismiss) },
        title = { Text("Compare $modelId", style = AiTheme.type.heading) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                // This hint describes the input format that ComparePrompts is expected to parse.
                Text(
                    "One prompt per block; separate prompts with a blank line (up to 8).",
                    color = AiTheme.colors.textSecondary,
                    style = AiTheme.type.caption,
                )
                OutlinedTextField(
                    value = promptsText,
                    onValueChange = { promptsText = it },
                    modifier = Modifier.fillMaxWidth().testTag("ai.training.compare.prompts"),
                    textStyle = AiTheme.type.body,
                    minLines = 5,
                )
                OutlinedTextField(
                    value = compareTo,
                    onValueChange = { compareTo = it },
                    label = { Text("Baseline (for lineage comparisons)") },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = AiTheme.type.body,
                    singleLine = true,
                )
                // The warning is suppressed while the prompt field is blank, so a freshly opened
                // dialog shows no error even though ComparePrompts may return one for empty text.
                if (promptsText.isNotBlank() && promptError != null) {
                    Text(promptError, color = AiTheme.colors.warning.fg, style = AiTheme.type.caption)
                }
            }
        },
    )
}
