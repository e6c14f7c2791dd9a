/*
 * Serializable body holding one business id; it has no default, so decoding fails when it is
 * absent.
 */
package com.seldaro.core.feature.business.connection.network

import kotlinx.serialization.Serializable

@Serializable
data class BusinessConnectionRetrieveRequest(
    val businessId: String
)
