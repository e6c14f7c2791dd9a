/*
 * Exposes the alert repository's flags, timers, texts and click handlers to the UI, and changes
 * them through coroutines on the inherited scope. Showing the banner or the toast sets its
 * visibility flag, then starts a one-second countdown. The countdown lowers the matching
 * repository timer until it reaches zero, then clears the flag. Each tick reads the timer back
 * from the repository, so its start value must be emitted there first.
 */
package com.seldaro.commerce.feature.alert.viewModel

import com.seldaro.commerce.feature.alert.handler.AlertHandler
import com.seldaro.commerce.feature.alert.repository.AlertRepository
import com.seldaro.core.app.AppViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AlertViewModel : AppViewModel() {

    val defaultTime = 5

    /**
     * Every property below is read from this repository once, at construction, and all changes go
     * through its emit methods.
     */
    val repository: AlertRepository = AlertHandler.shared().repository

    val timer = repository.timer

    val alertTimer = repository.alertTimer

    val toastTimer = repository.toastTimer

    val isVisible = repository.isVisible

    val isAlertVisible = repository.isAlertVisible

    val isToastVisible = repository.isToastVisible

    val isSuccess = repository.isSuccess

    val isConfirmation = repository.isConfirmation

    val title = repository.title

    val message = repository.message

    val onPositiveClick = repository.onPositiveClick

    val onNegativeClick = repository.onNegativeClick

    init {
        // Every alert trigger from the repository shows the alert
        scope.launch {
            repository.alertTrigger.collect {
                showAlert()
            }
        }
    }

    fun show() {
        scope.launch {
            repository.emitIsVisible(true)
            startCountDown()
        }
    }

    fun showAlert() {
        scope.launch {
            repository.emitIsAlertVisible(true)
        }
    }

    fun dismissAlert() {
        scope.launch {
            repository.emitIsAlertVisible(false)
        }
    }

    fun showToast() {
        scope.launch {
            repository.emitIsToastVisible(true)
            startToastCountDown()
        }
    }

    fun startCountDown() {
        scope.launch {
            // A timer already at or below zero hides at once, with no delay.
            if (timer.value <= 0) {
                repository.emitIsVisible(false)
                return@launch
            }
            // Each pass waits a second, emits the value minus one and relaunches itself; starting
            // at 3, the flag clears after about three seconds, once 0 is read.
            delay(1000L)
            repository.emitTimer(timer.value - 1)
            startCountDown()
        }
    }

    fun startAlertCountDown() {
        scope.launch {
            // This is the same loop as startCountDown, driving alertTimer and isAlertVisible
            // instead.
            if (alertTimer.value <= 0) {
                repository.emitIsAlertVisible(false)
                return@launch
            }
            delay(1000L)
            repository.emitAlertTimer(alertTimer.value - 1)
            startAlertCountDown()
        }
    }

    fun startToastCountDown() {
        scope.launch {
            if (toastTimer.value <= 0) {
                repository.emitIsToastVisible(false)
                return@launch
            }
            delay(1000L)
            repository.emitToastTimer(toastTimer.value - 1)
            startToastCountDown()
        }
    }
}
