/*
 * Holds fixed string constants for the WhatsApp feature: one API path prefix and a set of event
 * codes grouped by configuration, templates, sending, message lookup and webhook handling.
 */
package com.seldaro.core.feature.whatsapp.event

/**
 * The private constructor blocks instances, so the values are reached only through the companion,
 * as in WhatsAppEvent.createConfig.
 */
class WhatsAppEvent private constructor() {
    companion object {
        /**
         * Only this prefix carries slashes; the event codes below carry none.
         */
        const val api: String = "/api/whatsapp/"

        // Config CRUD
        const val createConfig: String = "CREATE_CONFIG"
        const val retrieveConfig: String = "RETRIEVE_CONFIG"
        const val updateConfig: String = "UPDATE_CONFIG"
        const val deleteConfig: String = "DELETE_CONFIG"

        // Template CRUD
        const val retrieveTemplates: String = "RETRIEVE_TEMPLATES"
        const val createTemplate: String = "CREATE_TEMPLATE"
        const val updateTemplate: String = "UPDATE_TEMPLATE"
        const val deleteTemplate: String = "DELETE_TEMPLATE"
        const val syncTemplates: String = "SYNC_TEMPLATES"

        // Send message
        const val sendTemplateMessage: String = "SEND_TEMPLATE_MESSAGE"
        /**
         * Each code is its constant's name in upper snake case; sendBulkTemplateMessage, for
         * example, maps to SEND_BULK_TEMPLATE_MESSAGE.
         */
        const val sendBulkTemplateMessage: String = "SEND_BULK_TEMPLATE_MESSAGE"
        const val sendMessage: String = "SEND_MESSAGE"

        // Messages
        const val retrieveMessages: String = "RETRIEVE_MESSAGES"
        const val retrieveMessageStatus: String = "RETRIEVE_MESSAGE_STATUS"

        // Webhook
        const val webhookVerify: String = "WEBHOOK_VERIFY"
        const val webhookCallback: String = "WEBHOOK_CALLBACK"
    }
}
