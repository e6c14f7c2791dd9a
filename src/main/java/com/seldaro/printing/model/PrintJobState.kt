package com.seldaro.printing.model

import kotlinx.serialization.Serializable

/** States of a print job. */
@Serializable
enum class PrintJobState {
    /**
     * Encoded by constant name, so renaming one breaks decoding earlier states.
     */
    Pending,
    Submitted,
    InFlight,
    Confirmed,
    Failed,
    Cancelled,
}
