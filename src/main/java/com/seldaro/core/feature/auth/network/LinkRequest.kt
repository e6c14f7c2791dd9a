/*
 * Serializable, module-internal payload carrying a user id together with an AuthCredentials value.
 */
package com.seldaro.core.feature.auth.network

import kotlinx.serialization.Serializable

@Serializable
internal data class LinkRequest(
    val userId: String,
    val credentials: AuthCredentials
)
