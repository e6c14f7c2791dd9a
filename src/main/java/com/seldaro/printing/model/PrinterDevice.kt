package com.seldaro.printing.model

import kotlinx.serialization.Serializable

/** Info detected during scan + connect. */
@Serializable data class PrinterDevice(
    val name: String = "",
    val address: String = "",
    val type: PrinterConnectionType = PrinterConnectionType.BLUETOOTH
)
