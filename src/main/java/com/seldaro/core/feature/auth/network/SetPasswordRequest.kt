/*
 * Serializable request body pairing an id with the new password.
 */
package com.seldaro.core.feature.auth.network

import kotlinx.serialization.Serializable

@Serializable
data class SetPasswordRequest(val id: String, val password: String)
