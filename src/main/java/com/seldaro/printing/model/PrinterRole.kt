package com.seldaro.printing.model

import kotlinx.serialization.Serializable

/** Role a printer is used for. */
@Serializable enum class PrinterRole { Receipt, Invoice, Label, Ticket, Certificate, Other }
