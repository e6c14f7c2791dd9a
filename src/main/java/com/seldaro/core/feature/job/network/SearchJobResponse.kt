/*
 * Models a job search reply: status, message and matching jobs.
 */
package com.seldaro.core.feature.job.network

import com.seldaro.core.feature.job.model.Job
import com.seldaro.core.serialization.FlexibleIntSerializer
import kotlinx.serialization.Serializable

/**
 * Absent fields decode to their defaults; status goes through FlexibleIntSerializer.
 */
@Serializable
data class SearchJobResponse(
    @Serializable(with = FlexibleIntSerializer::class)
    val status: Int = 0,
    val message: String = "",
    val payload: List<Job> = emptyList()
)
