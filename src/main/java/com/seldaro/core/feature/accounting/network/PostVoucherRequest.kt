/*
 * Serializable payload with no defaults, so decoding requires all three string properties.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

@Serializable
data class PostVoucherRequest(
    val id: String,
    val businessId: String,
    val postedBy: String
)
