/*
 * Serializable campaign record whose defaults let decoding fill absent fields with empty strings,
 * an empty recipient list, zero rates and DRAFT status.
 */
package com.seldaro.core.feature.email.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

@Serializable
data class EmailCampaign(
    val businessId: String = "",
    val templateId: String = "",
    val recipientList: List<String> = emptyList(),
    val scheduledAt: String = "",
    val sentAt: String = "",
    val status: EmailCampaignStatus = EmailCampaignStatus.DRAFT,
    val openRate: Double = 0.0,
    val clickRate: Double = 0.0
) : BaseDataClass() {
    companion object {
        /**
         * Sets only the caller's fields, so sentAt stays empty, status DRAFT and both rates 0.0.
         */
        fun create(
            businessId: String,
            templateId: String,
            recipientList: List<String>,
            scheduledAt: String = ""
        ) = EmailCampaign(businessId, templateId, recipientList, scheduledAt)
    }
}
