package com.seldaro.printing.document

import com.seldaro.printing.model.PaperSize
import kotlinx.serialization.Serializable

/**
 * Per-business document defaults. Apps can persist and round-trip this via
 * the `Serializable` annotation.
 */
@Serializable
public data class DocumentConfig(
    val currencySymbol: String = "",
    val paperSize: PaperSize = PaperSize.A4,
    val showBarcode: Boolean = false,
    val businessFooterNote: String = ""
)
