/*
 * Serializable reply with a status, an optional message and created and total counts; every field
 * has a default, so absent keys still decode.
 */
package com.seldaro.core.feature.business.superBusiness.network

import kotlinx.serialization.Serializable

@Serializable
data class SetupSuperBusinessResponse(
    val status: String = "",
    val message: String? = null,
    val created: Int = 0,
    val total: Int = 0
)
