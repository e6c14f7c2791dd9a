package com.seldaro.core.feature.person.model

/**
 * String-constant vocabulary for a credential's verification status.
 */
object CredentialVerificationStatus {
    /**
     * Each value equals its own name, and stored strings must match exactly.
     */
    const val UNVERIFIED = "UNVERIFIED"
    const val PENDING = "PENDING"
    const val VERIFIED = "VERIFIED"
    const val REJECTED = "REJECTED"
    const val REVOKED = "REVOKED"
}
