package com.seldaro.ai.cli

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Discriminator on every frame of the `--json` stream. */
@Serializable
enum class EnvelopeKind {
    /**
     * Readers match these lowercase serial names, not the Kotlin constant names.
     */
    @SerialName("event") EVENT,
    @SerialName("result") RESULT,
    @SerialName("error") ERROR,
}
