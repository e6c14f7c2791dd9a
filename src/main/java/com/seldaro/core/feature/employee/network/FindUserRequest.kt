/*
 * Serializable request body of three required strings; having no defaults, each must be present
 * when decoded.
 */
package com.seldaro.core.feature.employee.network

import kotlinx.serialization.Serializable

@Serializable
data class FindUserRequest(
    val userId: String,
    val mobile: String,
    val dialCode: String
)
