/*
 * Carries user id, business name and type; all three required, none defaulted.
 */
package com.seldaro.core.feature.business.superBusiness.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateSuperBusinessRequest(
    val userId: String,
    val businessName: String,
    val businessType: String
)
