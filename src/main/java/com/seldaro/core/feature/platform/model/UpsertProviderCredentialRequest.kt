/*
 * Serializable request body carrying a provider's enabled flag and optional credential and
 * redirect values, so a caller can send only the fields it has.
 */
package com.seldaro.core.feature.platform.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding with kotlinx.serialization turns omitted keys into
 * null, or false for enabled.
 */
@Serializable
data class UpsertProviderCredentialRequest(
    val enabled: Boolean = false,
    val clientId: String? = null,
    val clientSecret: String? = null,
    val serviceId: String? = null,
    val teamId: String? = null,
    val keyId: String? = null,
    val applePrivateKey: String? = null,
    val facebookAppId: String? = null,
    val facebookAppSecret: String? = null,
    val facebookAppAccessToken: String? = null,
    val redirectUris: List<String>? = null,
)
