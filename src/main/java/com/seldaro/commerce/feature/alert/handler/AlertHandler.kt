/*
 * Shows alerts by pushing their parts into an AlertRepository resolved from Koin, for whatever
 * observes that repository to display. Each method launches one coroutine on its own scope and
 * emits, in order, any flag, the title, the message, any click callbacks, and last the alert
 * trigger, so the content is sent before the signal. Calls return before any emit runs.
 */
package com.seldaro.commerce.feature.alert.handler

import com.seldaro.commerce.feature.alert.repository.AlertRepository
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class AlertHandler {

    val repository: AlertRepository = KoinPlatform.getKoin().get()
    private val scope = SeldaroScope.create()

    companion object {
        // Returns the instance Koin supplies rather than building one here.
        fun shared(): AlertHandler {
            return KoinPlatform.getKoin().get()
        }
    }

    fun showAlert(title: String, message: String) {
        scope.launch {
            repository.emitTitle(title)
            repository.emitMessage(message)
            repository.emitAlertTrigger()
        }
    }

    fun showSuccessAlert(title: String, message: String) {
        scope.launch {
            // Only the success and confirmation variants emit a flag; the plain variants emit
            // none, so they never reset it.
            repository.emitIsSuccess(true)
            repository.emitTitle(title)
            repository.emitMessage(message)
            repository.emitAlertTrigger()
        }
    }

    fun showAlert(title: String, message: String, onPositiveClick: () -> Unit) {
        scope.launch {
            repository.emitTitle(title)
            repository.emitMessage(message)
            repository.emitOnPositiveClick(onPositiveClick)
            repository.emitAlertTrigger()
        }
    }

    fun showSuccessAlert(title: String, message: String, onPositiveClick: () -> Unit) {
        scope.launch {
            repository.emitIsSuccess(true)
            repository.emitTitle(title)
            repository.emitMessage(message)
            repository.emitOnPositiveClick(onPositiveClick)
            repository.emitAlertTrigger()
        }
    }

    fun showConfirmationAlert(
        title: String,
        message: String,
        onNegativeClick: () -> Unit,
        onPositiveClick: () -> Unit
    ) {
        scope.launch {
            repository.emitIsConfirmation(true)
            repository.emitTitle(title)
            repository.emitMessage(message)
            repository.emitOnPositiveClick(onPositiveClick)
            // The negative callback is emitted only here, after the positive one.
            repository.emitOnNegativeClick(onNegativeClick)
            repository.emitAlertTrigger()
        }
    }
}
