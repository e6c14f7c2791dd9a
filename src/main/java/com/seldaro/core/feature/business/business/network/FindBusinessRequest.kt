/*
 * Carries a user id, mobile and dial code; none has a default, so decoding needs all three.
 */
package com.seldaro.core.feature.business.business.network

import kotlinx.serialization.Serializable

@Serializable
data class FindBusinessRequest(
    val userId: String,
    val mobile: String,
    val dialCode: String
)
