/*
 * Request body for subscribing an email address to a business's lists, where only email and
 * businessId must be supplied.
 */
package com.seldaro.core.feature.email.network

import com.seldaro.core.feature.email.model.SubscriberSource
import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlinx.serialization.Serializable

/**
 * createdAt and updatedAt each call getCurrentDateTimeInISO separately when built, so the two
 * values may differ slightly.
 */
@Serializable
data class SubscribeEmailRequest(
    val email: String,
    val name: String = "",
    val businessId: String,
    val lists: List<String> = emptyList(),
    val source: SubscriberSource = SubscriberSource.MANUAL,
    val createdAt: String = getCurrentDateTimeInISO(),
    val updatedAt: String = getCurrentDateTimeInISO(),
)
