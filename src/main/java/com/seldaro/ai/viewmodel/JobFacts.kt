package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.TrainerEvent

/**
 * Per-job facts a progress-derived label can't render: what actually ran (backend /
 * device), the machine lease scope, the lease wait, how long the host was suspended
 * mid-run, health warnings, and the memory high-water mark.
 *
 * Built as a fold over the daemon's telemetry events.
 */
data class JobFacts(
    val backend: String? = null,
    val device: String? = null,
    val deviceKind: String? = null,
    val sleepInhibit: String? = null,
    val gpuLeaseScope: String? = null,
    val gpuLeaseWaitedSeconds: Double? = null,
    val suspendedSeconds: Double = 0.0,
    val warnings: List<TrainerEvent.Warning> = emptyList(),
    val peakMemBytes: Long? = null,
) {
    /**
     * Fold one daemon event into the facts. Events that carry none of these facts
     * leave them unchanged.
     */
    fun fold(event: TrainerEvent): JobFacts = when (event) {
        is TrainerEvent.Hello -> copy(
            backend = event.backend ?: backend,
            device = event.deviceName ?: device,
            deviceKind = event.deviceKind ?: this.deviceKind,
            gpuLeaseScope = event.gpuLeaseScope ?: gpuLeaseScope,
            gpuLeaseWaitedSeconds = event.gpuLeaseWaitedSeconds ?: gpuLeaseWaitedSeconds,
        )
        is TrainerEvent.SleepInhibit -> copy(sleepInhibit = event.method ?: sleepInhibit)
        is TrainerEvent.HostSuspended -> copy(suspendedSeconds = suspendedSeconds + (event.seconds ?: 0.0))
        is TrainerEvent.Warning -> copy(warnings = (warnings + event).takeLast(MAX_WARNINGS))
        is TrainerEvent.Step -> event.peakMemBytes?.let { copy(peakMemBytes = maxOf(peakMemBytes ?: 0L, it)) } ?: this
        else -> this
    }

    companion object {
        /**
         * Cap on retained warnings. fold appends each Warning and keeps only the newest
         * MAX_WARNINGS, so a 21st warning drops the oldest one. This bounds the list however long
         * a job runs, and reaching the cap never stops newer warnings from being recorded.
         */
        const val MAX_WARNINGS = 20
    }
}
