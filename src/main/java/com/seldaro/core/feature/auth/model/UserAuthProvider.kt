/*
 * Serializable record tying a user id to a provider account, with access and refresh tokens,
 * expiry and a linked flag.
 */
package com.seldaro.core.feature.auth.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Because every field has a default, decoding accepts input that omits any of them.
 */
@Serializable
data class UserAuthProvider(
    val userId: String = "",
    val provider: String = "",
    val providerUserId: String = "",
	val accessToken: String = "",
	val refreshToken: String = "",
    val expiresAt: Long = 0L,
    val isLinked: Boolean = false
) : BaseDataClass()
