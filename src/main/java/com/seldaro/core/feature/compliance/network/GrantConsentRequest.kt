/*
 * Serializable body for a consent grant in which every field has a default, and createdAt and
 * updatedAt come from two separate getCurrentDateTimeInISO calls made each time an instance is
 * built.
 */
package com.seldaro.core.feature.compliance.network

import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlinx.serialization.Serializable

@Serializable
data class GrantConsentRequest(
    val userId: String = "",
    val appId: String = "",
    val consentType: String = "",
    val ipAddress: String = "",
    val source: String = "",
    val createdAt: String = getCurrentDateTimeInISO(),
    val updatedAt: String = getCurrentDateTimeInISO()
)
