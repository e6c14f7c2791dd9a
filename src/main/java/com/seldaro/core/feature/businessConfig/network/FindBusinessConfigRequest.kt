/*
 * Serializable triple with no defaults, so mobile, dialCode and businessId must each be supplied.
 */
package com.seldaro.core.feature.businessConfig.network

import kotlinx.serialization.Serializable

@Serializable
data class FindBusinessConfigRequest(
    val mobile: String,
    val dialCode: String,
    val businessId: String,
)
