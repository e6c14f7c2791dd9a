/*
 * Reads the prompt, repository and model values once, submits them, and reports the outcome
 * through shared states; the submitting flag is cleared before either branch runs.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.seldaro.ai.agent.ComputeAgentSubmitter

/** Submits the prompt through [submitter], then writes the submitting flag and the result text back. */
private suspend fun runOnComputeSubmit(
        submitter: ComputeAgentSubmitter,
        promptInput: MutableState<String>,
        repoUrl: MutableState<String>,
        model: MutableState<String>,
        submitterSubmitting: MutableState<Boolean>,
        resultIsError: MutableState<Boolean>,
        resultMessage: MutableState<String>,
) {
    val result = submitter.submit(promptInput.value, repoUrl.value, model.value)
    submitterSubmitting.value = false
    result
        .onSuccess {
            resultIsError.value = false
            // The kind name is lowercased, so kind BUILD with id 7 shows as "Submitted build 7".
            resultMessage.value = "Submitted ${it.kind.name.lowercase()} ${it.id}"
        }
        .onFailure {
            resultIsError.value = true
            // A failure with no message shows a fixed fallback text.
            resultMessage.value = it.message ?: "Submission failed"
        }
}
