package com.seldaro.compute.feature.apiKey.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * A compute API key record.
 *
 * Fields missing from the serialized payload fall back to the defaults below.
 */
@Serializable
data class ComputeApiKey(
    val keyId: String = "",
    val businessId: String = "",
    val userId: String = "",
    val scope: String = "user",
    val nameLabel: String = "",
    val prefix: String = "",
    val maxJobsPerHour: Int = 100,
    val maxConcurrentJobs: Int = 10,
    val allowedJobTypes: List<String> = emptyList(),
    val lastUsedAt: String = "",
    val expiresAt: String = "",
    val isRevoked: Boolean = false,
    val isDeleted: Int = 0,
) : BaseDataClass()
