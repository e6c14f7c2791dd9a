/*
 * Serializable request body pairing a required jobId with a required businessId; neither has a
 * default.
 */
package com.seldaro.core.feature.dataio.network

import kotlinx.serialization.Serializable

@Serializable
data class GetJobStatusRequest(
    val jobId: String,

    val businessId: String
)
