/*
 * Turns each emitted re-index result into a snackbar: Started shows nothing, while Skipped and
 * Failed show their reason after a fixed prefix.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.material3.SnackbarHostState
import com.seldaro.ai.viewmodel.ReindexResult
import kotlinx.coroutines.flow.FlowCollector

@Suppress("unused")
private class ReindexResultCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<ReindexResult> {
    override suspend fun emit(value: ReindexResult) {
        val message =
            when (value) {
                is ReindexResult.Started -> return
                is ReindexResult.Skipped -> "Re-index skipped — ${value.reason}"
                is ReindexResult.Failed -> "Re-index failed — ${value.reason}"
            }
        // showSnackbar suspends until the snackbar is dismissed, so the next result is not handled
        // until then.
        snackbarHostState.showSnackbar(message)
    }
}
