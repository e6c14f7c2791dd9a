/*
 * Serializable request for retrieving a business's experiments, with status and type fields and
 * paging by page and limit.
 */
package com.seldaro.core.feature.experiment.network

import kotlinx.serialization.Serializable

/**
 * Only businessId must be given; the other fields default, with page 0 and limit 50.
 */
@Serializable
data class RetrieveExperimentRequest(
    val businessId: String,
    val status: String = "",
    val type: String = "",
    val page: Int = 0,
    val limit: Int = 50,
)
