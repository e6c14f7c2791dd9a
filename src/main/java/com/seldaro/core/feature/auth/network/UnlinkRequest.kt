/*
 * Serializable user id and provider pair; neither field has a default, so decoding needs both
 * keys.
 */
package com.seldaro.core.feature.auth.network

import kotlinx.serialization.Serializable

@Serializable data class UnlinkRequest(
    val userId: String,
    val provider: String
)
