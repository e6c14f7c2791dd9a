package com.seldaro.ai.engine.inference

/** The resolved routing verdict. */
sealed interface RouteDecision {
    data class InProcess(val reason: String = "") : RouteDecision

    data class Sidecar(val reason: String = "") : RouteDecision

    /**
     * Only this verdict names a target to send the prompt to; modelId may be left unset.
     */
    data class Remote(val target: String, val modelId: String = "") : RouteDecision

    /**
     * Refusal verdict: the prompt is not routed anywhere.
     */
    data class Refused(
        /** Stable error code. */
        val code: String,
        /** Human-readable message for the UI. */
        val message: String,
        /** Optional hint; may be null. */
        val hint: String? = null,
    ) : RouteDecision
}
