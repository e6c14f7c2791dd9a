package com.seldaro.core.feature.compliancecatalog.network

import kotlinx.serialization.Serializable

/**
 * One compliance catalog row; every field has a default, so missing keys decode.
 */
@Serializable
data class ComplianceCatalogEntry(
    val key: String = "",
    val label: String = "",
    val description: String = "",
    val status: String = "",
    val retention: String = ""
)
