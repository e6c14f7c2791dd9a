/*
 * Validates the current canonical plan JSON against a host's controller, optionally after a
 * debounce delay, and stores the result in the view model's state. It marks validation as loading,
 * runs the call with cancellation passed through, and writes Ready or Failed only while the state
 * still targets the same host.
 */
package com.seldaro.ai.viewmodel

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

class ValidatePlanCoroutine(
    private val debounce: Boolean,
    private val model: TrainingWizardViewModel,
    private val host: TrainingHost,
) {
    suspend fun run() {
        // If the coroutine is cancelled during this delay, it exits before any state changes.
        if (debounce) delay(model.validateDebounceMillis)
        // Snapshotted after the delay so edits made while waiting are included.
        val canonical = model._state.value.canonicalJson
        model._state.update { it.copy(validation = Loadable.Loading) }
        val result = runCatchingCancellable {
            // Route validation through the host's controller.
            val controller = model.controllerFor(host)
            controller.validate(canonical, rowCounts = true)
        }
        val outcome = result.fold(
            onSuccess = { Loadable.Ready(it) },
            onFailure = { Loadable.Failed(it.failureOf()) },
        )
        model._state.update {
            // Only write the result while the state still targets the
            // host that was validated.
            if (it.host != host) return@update it
            // Records the snapshot that was checked, not the text current at write time.
            it.copy(
                validation = outcome,
                validatedAgainstJson = canonical,
            )
        }
    }
}
