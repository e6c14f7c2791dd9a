package com.seldaro.printing.model

import kotlinx.serialization.Serializable

/** Runtime status. */
@Serializable enum class PrinterStatus {
    /**
     * Serialized by name, so renaming a value breaks previously stored statuses.
     */
    CONNECTED, DISCONNECTED, ERROR, OUT_OF_PAPER, BUSY, UNKNOWN,
    /** Paper roll is running low but the print can still proceed. */
    LOW_PAPER,
    /** Top cover / drawer open. */
    COVER_OPEN,
    /** Paper is jammed. */
    PAPER_JAM
}
