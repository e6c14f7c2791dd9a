/*
 * Serializable session profile whose fields all default to empty, so missing values still decode;
 * its toString keeps tokens out of the output.
 */
package com.seldaro.core.feature.auth.model

import kotlinx.serialization.Serializable

@Serializable
data class UserProfile(
    val appId: String = "",
    val user: SeldaroUser = SeldaroUser(),
    val accessToken: String = "",
    val refreshToken: String = "",
    val expiresAt: String = ""
) {
    /**
     * Each token prints only its length, so a 40-character token shows as <redacted:40>.
     */
    override fun toString(): String = "UserProfile(appId=$appId, user=$user, " +
        "accessToken=${accessToken.maskToken()}, " +
        "refreshToken=${refreshToken.maskToken()}, expiresAt=$expiresAt)"

    private fun String.maskToken(): String =
        if (isEmpty()) "<empty>" else "<redacted:${length}>"
}
