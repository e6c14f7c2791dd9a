/*
 * Serializable model of a user's navigation context after authentication.
 */
package com.seldaro.core.feature.auth.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys still decode; status falls back to SUCCESS.
 */
@Serializable
data class NavigationContextResponse(
    val userId: String = "",
    val isNewUser: Boolean = false,
    val userRole: String = "",
    val nextDestination: String = "",
    val status: String = "SUCCESS",
    val message: String = ""
)
