/*
 * Serializable body with one token; no default, so decoding needs the key.
 */
package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

@Serializable
data class RoleInvitationTokenRequest(val token: String)
