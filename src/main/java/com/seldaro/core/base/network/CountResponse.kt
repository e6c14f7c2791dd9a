package com.seldaro.core.base.network

import kotlinx.serialization.Serializable

/**
 * Response shape `{"status": ..., "count": N}`.
 */
@Serializable
data class CountResponse(
    val status: String,
    val count: Int
)
