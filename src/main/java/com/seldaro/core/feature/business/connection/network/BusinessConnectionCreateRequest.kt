/*
 * Serializable payload pairing from and to user ids with from and to business ids; none has a
 * default, so each must be supplied.
 */
package com.seldaro.core.feature.business.connection.network

import kotlinx.serialization.Serializable

@Serializable
data class BusinessConnectionCreateRequest(
    val fromUserId: String,
    val toUserId: String,
    val fromBusinessId: String,
    val toBusinessId: String
)
