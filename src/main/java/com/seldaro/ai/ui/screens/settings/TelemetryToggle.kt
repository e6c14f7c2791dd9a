/*
 * Holds the telemetry on/off choice as a shared flow, seeded lazily and kept in step with the
 * telemetry setting.
 */
package com.seldaro.ai.ui.screens.settings

import com.seldaro.ai.telemetry.Telemetry

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object TelemetryToggle {
    private val _enabled = MutableStateFlow<Boolean?>(null)
    @Suppress("UNCHECKED_CAST")
    fun enabledFlow(telemetry: Telemetry): StateFlow<Boolean> {
        // Null means unseeded; the first caller's telemetry value seeds it.
        if (_enabled.value == null) _enabled.value = telemetry.isEnabled
        return _enabled as StateFlow<Boolean>
    }
    fun set(telemetry: Telemetry, on: Boolean) {
        telemetry.isEnabled = on
        _enabled.value = on
        if (on) telemetry.track("telemetry_opt_in")
    }
}
