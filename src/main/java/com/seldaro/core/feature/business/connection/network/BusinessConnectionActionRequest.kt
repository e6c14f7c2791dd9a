/*
 * Serializable payload carrying only the connection id that a connection action targets.
 */
package com.seldaro.core.feature.business.connection.network

import kotlinx.serialization.Serializable

@Serializable
data class BusinessConnectionActionRequest(
    val connectionId: String
)
