package com.seldaro.core.feature.compliance.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Persisted record of a user's consent decision for a specific consent
 * category.
 */
@Serializable
data class ConsentRecord(
    val userId: String = "",
    val appId: String = "",
    val consentType: ConsentType = ConsentType.MARKETING,
    val granted: Boolean = false,

    /** When consent was most recently granted. Empty if never. */
    val grantedAt: String = "",
    /** When consent was most recently revoked. Empty if never. */
    val revokedAt: String = "",

    /** IP address at time of decision. Empty if unknown. */
    val ipAddress: String = "",
    /** How the consent was captured. */
    val source: String = "",
    val isDeleted: Int = 0
): BaseDataClass()
