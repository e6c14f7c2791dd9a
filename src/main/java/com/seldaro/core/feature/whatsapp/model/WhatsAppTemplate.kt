/*
 * Holds one message template as a serializable value whose properties all have defaults, so a
 * no-argument instance or a partial decode yields an English, UTILITY, PENDING template with no
 * components. Callers fill the status, rejection reason and Meta id later through copies.
 */
package com.seldaro.core.feature.whatsapp.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * A WhatsApp message template with its review status, rejection reason
 * and the template id assigned by Meta.
 */
@Serializable
data class WhatsAppTemplate(
    val businessId: String = "",
    val name: String = "",
    val language: String = "en",
    val category: WhatsAppTemplateCategory = WhatsAppTemplateCategory.UTILITY,
    val components: List<WhatsAppTemplateComponent> = emptyList(),
    val status: WhatsAppTemplateStatus = WhatsAppTemplateStatus.PENDING,
    val rejectedReason: String = "",
    val metaTemplateId: String = ""
) : BaseDataClass() {

    /**
     * The create method sets only the identifying and content fields, so status stays PENDING and
     * the rejection reason and Meta template id stay empty strings.
     */
    companion object {
        /** @suppress */
        fun create(
            businessId: String,
            name: String,
            language: String,
            category: WhatsAppTemplateCategory,
            components: List<WhatsAppTemplateComponent> = emptyList()
        ): WhatsAppTemplate = WhatsAppTemplate(
            businessId = businessId,
            name = name,
            language = language,
            category = category,
            components = components
        )
    }
}
