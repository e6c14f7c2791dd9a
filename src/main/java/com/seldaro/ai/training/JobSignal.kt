package com.seldaro.ai.training

/** Events that can be fed into the job state machine. */
sealed interface JobSignal {

    // Lifecycle start
    data object Submit : JobSignal
    data object RegisterOk : JobSignal
    /**
     * Failure signals require a code; the message defaults to null and may be omitted.
     */
    data class RegisterFailed(val code: String, val message: String? = null) : JobSignal
    data class StartFailed(val code: String, val message: String? = null) : JobSignal

    // Protocol / runtime
    data class HelloOk(val firstPhase: String? = null) : JobSignal
    data class Phase(val name: String) : JobSignal
    data class AdmissionFailed(val code: String, val message: String? = null) : JobSignal

    /** Completion with an outcome status. */
    data class Done(
        val status: DoneStatus,
        val code: String? = null,
        val message: String? = null,
    ) : JobSignal

    /** Process exited without a terminal DONE frame. */
    data class ExitWithoutDone(val code: String, val message: String? = null) : JobSignal

    // Out-of-body signals (owner / stall / grace)
    data object OwnerLost : JobSignal
    /**
     * Stall and GraceExpired carry no payload, and each is a single shared instance.
     */
    data object Stall : JobSignal
    data object GraceExpired : JobSignal

    // Terminal triggers
    data class Cancel(val mode: StopMode = StopMode.CHECKPOINT) : JobSignal
    data object Dequeue : JobSignal
    data object Delete : JobSignal

    // Outcome overlays
    data object RetryRegistration : JobSignal
    data object AutoResume : JobSignal
    /**
     * Unlike AutoResume, the declined variant carries the ParkedReason as its payload.
     */
    data class AutoResumeDeclined(val reason: ParkedReason) : JobSignal
    /**
     * Overrides default to null, so a bare Resume signal carries no overrides.
     */
    data class Resume(val overrides: ResumeOverrides? = null) : JobSignal

    /** Retries the checkpoint export. */
    data object RetryExport : JobSignal
}
