/*
 * Wraps the list payload with a status and message; the payload may be null.
 */
package com.seldaro.core.feature.business.business.network

import kotlinx.serialization.Serializable

@Serializable
data class BusinessListResponse(
    val status: Int = 0,
    val message: String = "",
    val payload: BusinessListPayload? = null,
)
