/*
 * Per-submission settings: the sender's id and sequence, copy count, an optional forced device,
 * printer role, paper size and a progress callback.
 */
package com.seldaro.printing.api

import com.seldaro.printing.model.DeviceId
import com.seldaro.printing.model.PaperSize
import com.seldaro.printing.model.PrinterRole

data class PrintOptions(
    val originatorId: String,
    val sequence: Long,
    val copies: Int = 1,
    /** Force a specific printer. */
    val deviceId: DeviceId? = null,
    val role: PrinterRole = PrinterRole.Other,
    val paperSize: PaperSize? = null,
    val onProgress: ((Progress) -> Unit)? = null,
)
