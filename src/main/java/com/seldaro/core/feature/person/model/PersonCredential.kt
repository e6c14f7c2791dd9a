/*
 * Holds one credential record per person, with every field defaulted so that partial data still
 * deserializes, and the number routed through PiiSerializer. Computed properties give views of the
 * number, and the companion builds a colon-joined identifier.
 */
package com.seldaro.core.feature.person.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.security.PiiSerializer
import kotlinx.serialization.Serializable

/**
 * Credential held by a person. The credential number is serialized through [PiiSerializer].
 */
@Serializable
data class PersonCredential(
    val userId: String = "",
    val credentialCode: String = "",
    val label: String = "",
    val issuerName: String = "",
    val issuerCountry: String = "",
    val issuerRegion: String = "",
    @Serializable(with = PiiSerializer::class) val credentialNumber: String = "",
    val credentialNumberHash: String = "",
    val issuedOn: String = "",
    val expiresOn: String = "",
    val verificationStatus: String = "UNVERIFIED",
    val verifiedOn: String = "",
    val verifiedByUserId: String = "",
    val documentUrl: String = "",
    val isDeleted: Int = 0
) : BaseDataClass() {
    val hasCredentialNumber: Boolean get() = credentialNumber.isNotBlank()
    /**
     * takeLast returns the whole string when it is shorter than four, so "123" gives "123" and an
     * empty number gives "".
     */
    val credentialNumberLast4: String get() = credentialNumber.takeLast(LAST4)

    companion object {
        private const val LAST4 = 4

        // The user id and credential code are checked as required segments, while the hash
        // defaults to empty and is checked as an optional segment.
        fun idFor(
            userId: String,
            credentialCode: String,
            credentialNumberHash: String = ""
        ) = "${requirePersonIdSegment("PersonCredential", "userId", userId)}:${requirePersonIdSegment("PersonCredential", "credentialCode", credentialCode)}:${optionalPersonIdSegment("PersonCredential", "credentialNumberHash", credentialNumberHash)}"
    }
}
