/*
 * Serializable body for creating an API key; omitted fields decode as 100 jobs per hour, 10
 * concurrent jobs and an empty job-type list.
 */
package com.seldaro.compute.feature.apiKey.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateApiKeyRequest(
    val name: String = "",
    val maxJobsPerHour: Int = 100,
    val maxConcurrentJobs: Int = 10,
    val allowedJobTypes: List<String> = emptyList()
)
