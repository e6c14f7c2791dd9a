/*
 * Three serializable template states, each encoded by its constant name.
 */
package com.seldaro.core.feature.whatsapp.model

import kotlinx.serialization.Serializable

@Serializable
enum class WhatsAppTemplateStatus {
    PENDING,
    APPROVED,
    REJECTED
}
