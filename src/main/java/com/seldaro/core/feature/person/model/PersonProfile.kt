/*
 * Serializable person profile whose fields all have defaults, so a payload missing any key still
 * decodes, with a companion helper that derives an identifier from userId.
 */
package com.seldaro.core.feature.person.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

@Serializable
data class PersonProfile(
    val userId: String = "",
    val appId: String = "",
    val displayName: String = "",
    val givenName: String = "",
    val familyName: String = "",
    val preferredName: String = "",
    val pronouns: String = "",
    val headline: String = "",
    val bio: String = "",
    val photoUrl: String = "",
    val primaryLocale: String = "",
    val timeZone: String = "",
    val languages: List<String> = emptyList(),
    val status: String = "ACTIVE",
    val isDeleted: Int = 0,
) : BaseDataClass() {

    companion object {
        /**
         * Hands the labels "PersonProfile" and "userId" plus the raw userId to
         * requirePersonIdSegment and returns whatever it yields.
         */
        fun idFor(userId: String): String = requirePersonIdSegment("PersonProfile", "userId", userId)
    }

}
