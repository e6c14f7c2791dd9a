/*
 * Lists the four delivery states a message can have, serialized by kotlinx.serialization under
 * their constant names.
 */
package com.seldaro.core.feature.whatsapp.model

import kotlinx.serialization.Serializable

@Serializable
enum class WhatsAppMessageStatus {
    SENT, DELIVERED, READ, FAILED
}
