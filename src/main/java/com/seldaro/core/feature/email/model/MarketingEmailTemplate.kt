/*
 * Holds a business's reusable marketing email content, serializable with kotlinx.serialization;
 * the companion factory builds new templates from the content fields.
 */
package com.seldaro.core.feature.email.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any field still deserializes and an instance
 * can be made with no arguments.
 */
@Serializable
data class MarketingEmailTemplate(
    val businessId: String = "",
    val name: String = "",
    val subject: String = "",
    val htmlBody: String = "",
    val textBody: String = "",
    val variables: List<String> = emptyList(),
    val category: EmailMarketingCategory = EmailMarketingCategory.MARKETING,
    val isActive: Boolean = true,
    val isDeleted: Int = 0
) : BaseDataClass() {
    companion object {
        /**
         * New templates always start with isActive true and isDeleted 0, because create never
         * passes those two fields.
         */
        fun create(
            businessId: String,
            name: String,
            subject: String,
            htmlBody: String,
            textBody: String = "",
            variables: List<String> = emptyList(),
            category: EmailMarketingCategory = EmailMarketingCategory.MARKETING
        ) = MarketingEmailTemplate(
            businessId = businessId,
            name = name,
            subject = subject,
            htmlBody = htmlBody,
            textBody = textBody,
            variables = variables,
            category = category
        )
    }
}
