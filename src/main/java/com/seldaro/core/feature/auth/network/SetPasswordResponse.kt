/*
 * Serializable set-password reply; absent fields decode as empty strings.
 */
package com.seldaro.core.feature.auth.network

import kotlinx.serialization.Serializable

@Serializable
data class SetPasswordResponse(
    val status: String = "",
    val message: String = "",
    val event: String = ""
)
