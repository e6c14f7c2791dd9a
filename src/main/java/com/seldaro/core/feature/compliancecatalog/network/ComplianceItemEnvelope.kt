/*
 * Carries one catalog entry with a status and message; fields missing from the input decode to an
 * empty status or null.
 */
package com.seldaro.core.feature.compliancecatalog.network

import kotlinx.serialization.Serializable

@Serializable
internal data class ComplianceItemEnvelope(
    val status: String = "",
    val message: String? = null,
    val payload: ComplianceCatalogEntry? = null,
)
