/*
 * Holds the shared state for alert, confirmation and toast popups as Kotlin flows. Code in the
 * same module writes through the internal suspend emit functions, while any observer reads the
 * public read-only views. The alert trigger is a one-shot event stream, and the other fields are
 * state flows that always hold a current value. clear puts every state flow back to its starting
 * value.
 */
package com.seldaro.commerce.feature.alert.repository

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

class AlertRepository {

    // Set of values related to alert
    private val _alertTrigger = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * There is no replay, so a collector that subscribes after an emit never sees that trigger.
     * The one-slot buffer lets a single emit finish without waiting for a slow collector. With no
     * collectors at all, the trigger is dropped.
     */
    val alertTrigger: SharedFlow<Unit> = _alertTrigger
    suspend fun emitAlertTrigger() = _alertTrigger.emit(Unit)

    /**
     * State flows pass on only changed values, so calling emitTimer(5) twice in a row notifies
     * collectors once.
     */
    private val _timer = MutableStateFlow(0)
    val timer: StateFlow<Int> = _timer
    /**
     * Emitting on a MutableStateFlow sets its value and does not suspend.
     */
    internal suspend fun emitTimer(value: Int) = _timer.emit(value)

    private val _alertTimer = MutableStateFlow(0)
    val alertTimer: StateFlow<Int> = _alertTimer
    internal suspend fun emitAlertTimer(value: Int) = _alertTimer.emit(value)


    private val _toastTimer = MutableStateFlow(0)
    val toastTimer: StateFlow<Int> = _toastTimer
    internal suspend fun emitToastTimer(value: Int) = _toastTimer.emit(value)

    private val _isVisible = MutableStateFlow(false)
    val isVisible: StateFlow<Boolean> = _isVisible
    internal suspend fun emitIsVisible(value: Boolean) = _isVisible.emit(value)

    private val _isAlertVisible = MutableStateFlow(false)
    val isAlertVisible: StateFlow<Boolean> = _isAlertVisible
    internal suspend fun emitIsAlertVisible(value: Boolean) = _isAlertVisible.emit(value)

    private val _isToastVisible = MutableStateFlow(false)
    val isToastVisible: StateFlow<Boolean> = _isToastVisible
    internal suspend fun emitIsToastVisible(value: Boolean) = _isToastVisible.emit(value)

    private val _isSuccess = MutableStateFlow(false)
    val isSuccess: StateFlow<Boolean> = _isSuccess
    internal suspend fun emitIsSuccess(value: Boolean) = _isSuccess.emit(value)

    private val _isConfirmation = MutableStateFlow(false)
    val isConfirmation: StateFlow<Boolean> = _isConfirmation
    internal suspend fun emitIsConfirmation(value: Boolean) = _isConfirmation.emit(value)

    private val _title = MutableStateFlow("")
    val title: StateFlow<String> = _title
    internal suspend fun emitTitle(value: String) = _title.emit(value)

    private val _message = MutableStateFlow("")
    val message: StateFlow<String> = _message
    internal suspend fun emitMessage(value: String) = _message.emit(value)

    /**
     * Starting with a no-op lambda means observers can call the handler before any real one is
     * set.
     */
    private val _onPositiveClick = MutableStateFlow<() -> Unit> {}
    val onPositiveClick: StateFlow<() -> Unit> = _onPositiveClick
    internal suspend fun emitOnPositiveClick(value: () -> Unit) = _onPositiveClick.emit(value)

    private val _onNegativeClick = MutableStateFlow<() -> Unit> {}
    val onNegativeClick: StateFlow<() -> Unit> = _onNegativeClick
    internal suspend fun emitOnNegativeClick(value: () -> Unit) = _onNegativeClick.emit(value)

    /**
     * The alert trigger is left alone because it stores no state. Collectors see a reset only
     * where the value was different before.
     */
    fun clear() {
        _timer.value = 0
        _alertTimer.value = 0
        _toastTimer.value = 0
        _isVisible.value = false
        _isAlertVisible.value = false
        _isToastVisible.value = false
        _isSuccess.value = false
        _isConfirmation.value = false
        _title.value = ""
        _message.value = ""
        _onPositiveClick.value = {}
        _onNegativeClick.value = {}
    }

}
