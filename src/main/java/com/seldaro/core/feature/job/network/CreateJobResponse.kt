package com.seldaro.core.feature.job.network

import com.seldaro.core.feature.job.model.Job
import com.seldaro.core.serialization.FlexibleIntSerializer
import kotlinx.serialization.Serializable

/**
 * Defaults let a body missing any key still decode; payload is null when absent.
 */
@Serializable
data class CreateJobResponse(
    @Serializable(FlexibleIntSerializer::class) val status: Int = 0, // Default value for status
    val message: String = "", // Default empty string
    val payload: Job? = null, // Reference the Job model
)
