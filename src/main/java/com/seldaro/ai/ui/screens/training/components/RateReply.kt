/*
 * Renders a row where the user marks a chat reply good or bad, or supplies corrected text, and
 * sends the verdict to TrainingController.recordFeedback as a ModelTestSample. Three pieces of
 * remembered state, all keyed by messageId, drive the row. saved swaps the buttons for a
 * confirmation caption, error shows a failure message, and correcting opens CorrectionDialog.
 * Saving a correction records a BAD verdict that carries the user's text, and each rating runs in
 * a coroutine from the composition's scope.
 */
package com.seldaro.ai.ui.screens.training.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.seldaro.ai.training.ModelTestSample
import com.seldaro.ai.training.PromptMessage
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.Verdict
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.screens.training.Caption
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.viewmodel.failureOf
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Lets the user rate a chat reply as good or bad, or submit a correction for it. */
@Composable
fun RateReply(
    messageId: String,
    modelId: String,
    prompt: List<PromptMessage>,
    output: String,
    controller: TrainingController,
    modifier: Modifier = Modifier,
) {
    // The scope is tied to this composition and is cancelled when RateReply leaves it, which also
    // cancels any save still running.
    val scope = rememberCoroutineScope()
    // Keyed by `messageId` so the state resets whenever this slot shows a different reply.
    val saved = remember(messageId) { mutableStateOf<Verdict?>(null) }
    val error = remember(messageId) { mutableStateOf<String?>(null) }
    // True while CorrectionDialog is shown. It is set only by the "Correct…" button and cleared on
    // dismiss or save.
    val correcting = remember(messageId) { mutableStateOf(false) }

    // Both the buttons and the dialog call this. Each call launches its own coroutine, so repeated
    // taps can send several samples.
    fun record(verdict: Verdict, userCorrection: String? = null) {
        scope.launch {
            val result = try {
                Result.success(
                    controller.recordFeedback(
                        ModelTestSample(
                            modelId = modelId,
                            source = ModelTestSample.SOURCE_CHAT,
                            prompt = prompt,
                            output = output,
                            verdict = verdict,
                            correction = userCorrection?.trim()?.ifEmpty { null },
                        ),
                    ),
                )
            } catch (e: CancellationException) {
                // This is rethrown so scope cancellation ends the coroutine instead of being
                // caught below and shown as an error.
                throw e
            } catch (e: Exception) {
                // Any other exception becomes a failure result, so a failed save only sets the
                // error caption and the buttons stay available for a retry.
                Result.failure(e)
            }
            result
                .onSuccess {
                    // Setting saved replaces the buttons with the confirmation caption on the next
                    // recomposition. Clearing error drops any message from an earlier failed
                    // attempt.
                    saved.value = verdict
                    error.value = null
                }
                .onFailure { error.value = failureOf(it).let { f -> listOfNotNull(f.message, f.hint).joinToString(" — ") } }
        }
    }

    Row(
        modifier = modifier.testTag("ai.training.rateReply.$messageId"),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when {
            // The check is ordered so a saved verdict wins over the empty-prompt case. The `!!`
            // holds because this branch runs only when saved is non-null.
            saved.value != null -> Caption(
                text = "Rated ${saved.value!!.wire} for $modelId — it can become training data via Retrain from here.",
            )

            // A reply with no prompt before it has nothing to pair it with.
            prompt.isEmpty() -> Caption("This reply has no prompt before it, so it cannot be rated.")

            else -> {
                Caption("Rate this reply")
                GhostButton(
                    text = "Good",
                    onClick = { record(Verdict.GOOD) },
                    icon = Icons.Default.ThumbUp,
                    size = AiButtonSize.Compact,
                )
                GhostButton(
                    text = "Bad",
                    onClick = { record(Verdict.BAD) },
                    icon = Icons.Default.ThumbDown,
                    size = AiButtonSize.Compact,
                )
                GhostButton(
                    text = "Correct…",
                    onClick = { correcting.value = true },
                    icon = Icons.Default.Edit,
                    size = AiButtonSize.Compact,
                )
            }
        }
        // The failure text joins the message and hint with " — " and skips nulls, so a message
        // "Timeout" with no hint shows just "Timeout".
        error.value?.let { Caption(it, tone = AiStatus.Danger) }
    }

    if (correcting.value) {
        // The dialog closes before recording. Whitespace-only text such as "  " is trimmed to
        // empty and stored as a null correction, so it is still sent as a plain BAD verdict.
        CorrectionDialog(
            original = output,
            onDismiss = { correcting.value = false },
            onSave = {
                correcting.value = false
                record(Verdict.BAD, userCorrection = it)
            },
        )
    }
}
