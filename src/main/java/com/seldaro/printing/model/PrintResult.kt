package com.seldaro.printing.model

import kotlinx.serialization.Serializable

/** Result of a print operation. */
@Serializable
enum class PrintResult {
    /**
     * Encoded by constant name; renaming one breaks decoding earlier results.
     */
    SUCCESS,
    CANCELLED,
    ERROR,
    NOT_SUPPORTED,
}
