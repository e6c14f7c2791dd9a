package com.seldaro.core.feature.whatsapp.model

import kotlinx.serialization.Serializable

/** Meta's template categories, encoded by constant name. */
@Serializable
enum class WhatsAppTemplateCategory {
    MARKETING,
    UTILITY,
    AUTHENTICATION
}
