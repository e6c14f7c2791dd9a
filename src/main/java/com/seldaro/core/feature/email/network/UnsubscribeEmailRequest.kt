/*
 * Serializable payload carrying an email address and a business identifier.
 */
package com.seldaro.core.feature.email.network

import kotlinx.serialization.Serializable

@Serializable
data class UnsubscribeEmailRequest(
    val email: String,
    val businessId: String
)
