package com.seldaro.printing.api

import com.seldaro.printing.model.PrinterRole
import kotlinx.serialization.Serializable

/**
 * Renaming a field changes its serialized key, and PrinterRole must be serializable too.
 */
@Serializable
data class SerializablePrintOptions(
    val originatorId: String,
    val sequence: Long,
    val copies: Int,
    val role: PrinterRole,
)
