package com.seldaro.core.feature.accounting.model

import kotlinx.serialization.Serializable

/** Every GSTR-1 section; each one defaults to an empty list. */
@Serializable
data class Gstr1Sections(
    val b2b: List<Gstr1B2BInvoice> = emptyList(),
    val b2cl: List<Gstr1B2CLargeInvoice> = emptyList(),
    val b2cs: List<Gstr1B2CSmallInvoice> = emptyList(),
    val export: List<Gstr1ExportInvoice> = emptyList(),
    val cdnr: List<Gstr1CDNRNote> = emptyList(),
    val hsnSummary: List<Gstr1HSNSummary> = emptyList(),
    val docSummary: List<Gstr1DocSummary> = emptyList(),
)
