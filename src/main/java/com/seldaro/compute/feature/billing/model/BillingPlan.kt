/*
 * Serializable billing plan holding price, credits and job limits; every field has a default, so
 * decoding tolerates missing fields.
 */
package com.seldaro.compute.feature.billing.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * With no arguments this builds a FREE tier at price 0, allowing 2 concurrent jobs and 100 jobs
 * per hour.
 */
@Serializable
data class BillingPlan(
    val planId: String = "",
    val tier: String = "FREE",
    val displayName: String = "",
    val monthlyPriceUsdCents: Long = 0,
    val includedCredits: Long = 0,
    val maxConcurrentJobs: Int = 2,
    val maxJobsPerHour: Int = 100,
    val priorityQueueing: Boolean = false,
    val stripePriceId: String = "",
    val isDeleted: Int = 0,
) : BaseDataClass()
