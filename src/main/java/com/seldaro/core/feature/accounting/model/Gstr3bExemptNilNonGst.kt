package com.seldaro.core.feature.accounting.model

import kotlinx.serialization.Serializable

/** Exempt, nil-rated and non-GST supply values. */
@Serializable
data class Gstr3bExemptNilNonGst(
    val exempt: Double = 0.0,
    val nilRated: Double = 0.0,
    val nonGst: Double = 0.0,
)
