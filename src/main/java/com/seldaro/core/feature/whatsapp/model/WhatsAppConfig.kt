/*
 * Holds the settings for a WhatsApp business connection as a serializable data class, and sends
 * both token fields through PiiSerializer. The companion factory builds an active config from the
 * required identifiers. The overridden toString shows both tokens only in masked form.
 */
package com.seldaro.core.feature.whatsapp.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.security.PiiSerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx deserialization accepts input that leaves any of them
 * out.
 */
@Serializable
data class WhatsAppConfig(
    val businessId: String = "",
    val phoneNumberId: String = "",
    @Serializable(PiiSerializer::class) val accessToken: String = "",
    @Serializable(PiiSerializer::class) val webhookVerifyToken: String = "",
    val isActive: Boolean = false,
    val businessName: String = "",
    val wabaId: String = "",
    val displayPhoneNumber: String = "",
    val qualityRating: String = "",
    val messagingLimit: String = ""
) : BaseDataClass() {

    companion object {
        /**
         * Sets isActive to true, unlike the constructor default of false; wabaId and the other
         * metadata stay empty.
         */
        fun create(
            businessId: String,
            phoneNumberId: String,
            accessToken: String,
            webhookVerifyToken: String,
            businessName: String = ""
        ) = WhatsAppConfig(
            businessId = businessId,
            phoneNumberId = phoneNumberId,
            accessToken = accessToken,
            webhookVerifyToken = webhookVerifyToken,
            isActive = true,
            businessName = businessName
        )
    }

    /**
     * PII-redacting toString — never prints the full access token or webhook secret.
     * Longer secrets show only their first/last 3 chars and their length.
     */
    override fun toString(): String = buildString {
        append("WhatsAppConfig(")
        append("businessId=").append(businessId).append(", ")
        append("phoneNumberId=").append(phoneNumberId).append(", ")
        append("accessToken=").append(accessToken.maskSecret()).append(", ")
        append("webhookVerifyToken=").append(webhookVerifyToken.maskSecret()).append(", ")
        append("isActive=").append(isActive).append(", ")
        append("businessName=").append(businessName).append(", ")
        append("wabaId=").append(wabaId).append(", ")
        append("displayPhoneNumber=").append(displayPhoneNumber).append(", ")
        append("qualityRating=").append(qualityRating).append(", ")
        append("messagingLimit=").append(messagingLimit)
        append(")")
    }

    private fun String.maskSecret(): String {
        if (isEmpty()) return "<empty>"
        // A secret of six characters or fewer shows only its length, such as "<redacted:5>". A
        // 20-character token shows its first three characters, an ellipsis, its last three, then
        // "(len=20)".
        if (length <= 6) return "<redacted:$length>"
        return take(3) + "…" + takeLast(3) + " (len=$length)"
    }
}
