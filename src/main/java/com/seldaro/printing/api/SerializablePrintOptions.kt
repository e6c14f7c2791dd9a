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

/** The options a job keeps: the device, paper size and progress callback are left out. */
internal fun PrintOptions.toSerializable(): SerializablePrintOptions =
    SerializablePrintOptions(originatorId, sequence, copies, role)
