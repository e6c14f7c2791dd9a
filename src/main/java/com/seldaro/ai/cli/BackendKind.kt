package com.seldaro.ai.cli

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Which backend produced an envelope. */
@Serializable
enum class BackendKind {
    /**
     * These serial names are the wire values, so renaming the constants leaves the format
     * unchanged.
     */
    @SerialName("embedded")
    EMBEDDED,

    @SerialName("remote")
    REMOTE,
}
