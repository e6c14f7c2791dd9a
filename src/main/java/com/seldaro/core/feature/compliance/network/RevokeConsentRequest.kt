/*
 * Serializable body for revoking a consent; each field defaults to an empty string, so absent JSON
 * keys still decode.
 */
package com.seldaro.core.feature.compliance.network

import kotlinx.serialization.Serializable

@Serializable
data class RevokeConsentRequest(
    val userId: String    = "",
    val appId: String     = "",
    val consentType: String = "",
    val ipAddress: String = "",
    val source: String    = ""
)
