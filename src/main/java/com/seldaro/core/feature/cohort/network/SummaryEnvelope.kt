/*
 * Serializable cohort summary response; absent fields take defaults, so payload may be null.
 */
package com.seldaro.core.feature.cohort.network

import kotlinx.serialization.Serializable

@Serializable
internal data class SummaryEnvelope(
    val status: String = "",
    val message: String? = null,
    val payload: CohortSummary? = null,
)
