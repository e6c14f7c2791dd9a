/*
 * Serializable payload naming a business to suspend and the reason given.
 */
package com.seldaro.core.feature.business.business.network

import kotlinx.serialization.Serializable

@Serializable
data class SuspendBusinessRequest(
    val businessId: String,
    val reason:     String
)
