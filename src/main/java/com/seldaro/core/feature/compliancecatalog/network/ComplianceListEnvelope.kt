/*
 * Same shape for lists of entries: a missing payload decodes to an empty list rather than null.
 */
package com.seldaro.core.feature.compliancecatalog.network

import kotlinx.serialization.Serializable

@Serializable
internal data class ComplianceListEnvelope(
    val status: String = "",
    val message: String? = null,
    val payload: List<ComplianceCatalogEntry> = emptyList(),
)
