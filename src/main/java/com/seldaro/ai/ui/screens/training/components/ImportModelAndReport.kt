package com.seldaro.ai.ui.screens.training.components

import com.seldaro.ai.training.JobFailure
import com.seldaro.ai.training.ModelImportRequest
import com.seldaro.ai.training.StartResult
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.viewmodel.failureOf
import java.util.concurrent.CancellationException

// Await the controller's import, then either hand the StartResult to onStarted or surface the
// failure inline. Clears busy either way; cancellation is rethrown.
suspend fun importModelAndReport(
    controller: TrainingController,
    request: ModelImportRequest,
    onStarted: (StartResult) -> Unit,
    busy: (Boolean) -> Unit,
    failure: (JobFailure?) -> Unit,
) {
    busy(true)
    try {
        Result.success(controller.importModel(request))
    } catch (e: CancellationException) {
        // Rethrown ahead of the generic catch so that cancelling the calling coroutine propagates
        // instead of being shown as an import failure.
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
        .onSuccess { started ->
            busy(false)
            // busy is cleared before the callback runs, so onStarted sees the form as idle.
            onStarted(started)
        }
        .onFailure { cause ->
            busy(false)
            failure(failureOf(cause))
        }
}
