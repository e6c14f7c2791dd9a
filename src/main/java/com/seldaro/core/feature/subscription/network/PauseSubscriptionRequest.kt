/*
 * Module-internal serializable request whose two fields, id and userId, have no defaults and must
 * be given.
 */
package com.seldaro.core.feature.subscription.network

import kotlinx.serialization.Serializable

@Serializable
internal data class PauseSubscriptionRequest(
    val id: String,
    val userId: String
)
