package com.seldaro.ai.cli

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One message moving between a command and whatever is driving it.
 */
@Serializable
data class CliEnvelope(
    /** Schema version, from [CliEnvelopeSchema]. */
    val schema: Int = CliEnvelopeSchema.SCHEMA_VERSION,
    val kind: EnvelopeKind,
    /** Dotted command id. */
    val command: String,
    val backend: BackendKind,
    /** Command-specific. */
    val payload: JsonElement? = null,
    val error: CliError? = null,
    /** Sequence number within one command run. */
    val seq: Int = 0,
) {
    init {
        // Only ERROR envelopes carry an error, and they always do.
        require(kind != EnvelopeKind.ERROR || error != null) { "an ERROR envelope must carry an error" }
        // Together with the check above, error is non-null exactly when kind is ERROR. A mismatch
        // throws IllegalArgumentException on construction.
        require(kind == EnvelopeKind.ERROR || error == null) { "only an ERROR envelope may carry an error" }
    }
}
