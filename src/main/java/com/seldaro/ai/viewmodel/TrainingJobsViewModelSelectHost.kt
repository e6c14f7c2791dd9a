package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.TrainingController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Folds in one host for the selected tab: its disk capabilities arrive once,
 * then live updates — the local controller's job stream, or a sequential poll —
 * until the scope is cancelled.
 */
internal suspend fun CoroutineScope.selectHostPolling(model: TrainingJobsViewModel, host: TrainingHost) {
    val controller = model.controllerFor(host)
    launch {
        val root = try {
            controller.capabilities().disk.trainingRoot
        } catch (e: CancellationException) {
            // Cancellation is rethrown so switching hosts stops this coroutine; any other failure
            // leaves the training root unknown (null).
            throw e
        } catch (e: Exception) {
            null
        }
        // Only applies while the same host is still selected.
        model._state.update { if (it.host == host) it.copy(trainingRoot = root) else it }
    }
    if (host is TrainingHost.Local) {
        launch { controller.jobs.collect { if (it.isNotEmpty()) model.onJobs(host, it) } }
        model.refresh(host)
    } else {
        // Each refresh finishes before the delay starts, so polls never overlap; the loop ends
        // only when the scope is cancelled.
        while (true) {
            model.refresh(host)
            delay(model.remotePollMillis)
        }
    }
}
