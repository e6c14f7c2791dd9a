package com.seldaro.core.feature.whatsapp.model

import kotlinx.serialization.Serializable

/** A template button: QUICK_REPLY, URL or PHONE_NUMBER with its text and target. */
@Serializable
data class WhatsAppTemplateButton(
    val type: String = "",
    val text: String = "",
    val url: String = "",
    val phoneNumber: String = ""
)
