package com.seldaro.commerce.feature.document

import kotlinx.serialization.Serializable

/**
 * Fields missing from serialized input take these defaults.
 */
@Serializable
data class DocumentConfig(
    val currencySymbol: String = "",
    val paperSize: PaperSize = PaperSize.A4,
    // When true, a barcode is shown on the document.
    val showBarcode: Boolean = false,
    // Free-text footer note.
    val businessFooterNote: String = ""
)
