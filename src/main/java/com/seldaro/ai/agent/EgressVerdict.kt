package com.seldaro.ai.agent

/**
 * The egress guard's verdict on one outbound call.
 */
sealed class EgressVerdict {
    /** Outbound is within all floors. */
    data object Allow : EgressVerdict()

    /** Outbound is refused, with a human reason and the rule that fired. */
    data class Deny(val kind: EgressDenialKind, val reason: String) : EgressVerdict()

    /**
     * Outbound needs explicit confirmation. Produced when the payload matches content the agent
     * read; the [reason] starts with [INDEX_CONTENT_DETECTED].
     */
    data class Prompt(val reason: String) : EgressVerdict()

    /**
     * Prompt reasons begin with this marker then ": ", so callers can recognise the rule with
     * startsWith.
     */
    companion object {
        /** Marker for the index-content rule. */
        const val INDEX_CONTENT_DETECTED: String = "IndexContentDetected"
    }
}
