package com.seldaro.core.feature.whatsapp.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * A WhatsApp message record.
 */
@Serializable
data class WhatsAppMessage(
    /** Tenant ID this message belongs to. */
    val businessId: String = "",
    /** Recipient phone number. */
    val to: String = "",
    /** Sender phone / WhatsApp Business account identifier. */
    val fromPhone: String = "",
    /** Pre-approved WhatsApp template name. */
    val templateName: String = "",
    /** Ordered list of template placeholder values. */
    val templateParams: List<String> = emptyList(),
    /** Message type. */
    val messageType: WhatsAppMessageType = WhatsAppMessageType.TEXT,
    /** Current delivery status. */
    val status: WhatsAppMessageStatus = WhatsAppMessageStatus.SENT,
    /** Timestamp when the message was sent. */
    val sentAt: String = "",
    /** Timestamp when delivered to the recipient's device. */
    val deliveredAt: String = "",
    /** Timestamp when the recipient read the message. */
    val readAt: String = "",
    /** Timestamp when sending failed. */
    val failedAt: String = "",
    /** Optional message body (not required for template messages). */
    val content: String = "",
    /** Optional media URL for image/document messages. */
    val mediaUrl: String = "",
    /** MIME type for media (e.g. "image/jpeg", "application/pdf"). */
    val mediaMimeType: String = "",
    /** WhatsApp API message ID. */
    val metaMessageId: String = "",
    /** Error code returned by the WhatsApp API on failure. */
    val errorCode: String = "",
    /** Error message returned by the WhatsApp API on failure. */
    val errorMessage: String = "",
    /** Optional conversation/thread ID if this is part of a conversation. */
    val conversationId: String = "",
    /** Direction — false = sent by us (business), true = received from user. */
    val isIncoming: Boolean = false,
) : BaseDataClass() {

    /**
     * Factories only set the fields each message kind needs. Everything else keeps its default, so
     * a new message starts as outgoing (isIncoming false), with status SENT, and with blank
     * timestamps, sender and API identifiers. Blank arguments are accepted as given.
     */
    companion object {
        // ─── Factory Methods ─────────────────────────────────────────

        fun createTextMessage(
            businessId: String,
            to: String,
            content: String,
        ): WhatsAppMessage = WhatsAppMessage(
            businessId = businessId,
            to = to,
            messageType = WhatsAppMessageType.TEXT,
            content = content,
        )

        /**
         * Builds an outgoing template message with content left empty. Params are kept in the
         * given order and fill the template placeholders by position; the empty default suits
         * templates that have no placeholders. Nothing checks that the count matches the template.
         */
        fun createTemplateMessage(
            businessId: String,
            to: String,
            templateName: String,
            templateParams: List<String> = emptyList(),
        ): WhatsAppMessage = WhatsAppMessage(
            businessId = businessId,
            to = to,
            templateName = templateName,
            templateParams = templateParams,
            messageType = WhatsAppMessageType.TEMPLATE,
        )
    }
}
