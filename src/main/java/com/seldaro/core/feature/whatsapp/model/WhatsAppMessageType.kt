/*
 * Lists the four kinds of message content, serialized by kotlinx.serialization under their
 * constant names.
 */
package com.seldaro.core.feature.whatsapp.model

import kotlinx.serialization.Serializable

@Serializable
enum class WhatsAppMessageType {
    TEXT, TEMPLATE, IMAGE, DOCUMENT
}
