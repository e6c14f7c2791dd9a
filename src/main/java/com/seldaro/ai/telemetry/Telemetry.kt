package com.seldaro.ai.telemetry

/**
 * track returns Unit, so a caller cannot learn whether an event was sent.
 */
interface Telemetry {
    /** Toggle persisted in Settings; telemetry is off until the user opts in. */
    var isEnabled: Boolean

    /**
     * Fire-and-forget event recording.
     */
    fun track(name: String, properties: Map<String, String> = emptyMap())
}
