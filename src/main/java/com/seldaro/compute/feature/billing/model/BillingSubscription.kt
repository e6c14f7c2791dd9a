/*
 * Holds one billing subscription record linking a business, user and plan to Stripe customer and
 * subscription ids, a tier, a status and a billing period.
 */
package com.seldaro.compute.feature.billing.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so deserialization accepts missing keys, and a no-argument instance
 * has tier FREE, status ACTIVE, isDeleted 0 and empty strings elsewhere.
 */
@Serializable
data class BillingSubscription(
    val subscriptionId: String = "",
    val businessId: String = "",
    val userId: String = "",
    val planId: String = "",
    val tier: String = "FREE",
    val stripeCustomerId: String = "",
    val stripeSubscriptionId: String = "",
    val status: String = "ACTIVE",
    val currentPeriodStart: String = "",
    val currentPeriodEnd: String = "",
    val cancelAtPeriodEnd: Boolean = false,
    val isDeleted: Int = 0,
) : BaseDataClass()
