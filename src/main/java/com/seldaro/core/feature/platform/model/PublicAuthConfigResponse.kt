/*
 * Holds a public auth config reply: an app id, auth settings and provider credentials.
 */
package com.seldaro.core.feature.platform.model

import kotlinx.serialization.Serializable

/**
 * The defaults let kotlinx.serialization decode payloads that omit any of these fields.
 */
@Serializable
data class PublicAuthConfigResponse(
    val appId: String = "",
    val auth: PlatformAuthConfig = PlatformAuthConfig(),
    val providers: List<PublicProviderCredential> = emptyList()
)
