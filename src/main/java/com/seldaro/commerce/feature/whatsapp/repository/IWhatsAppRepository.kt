/*
 * Declares a store of WhatsApp state as three read-only StateFlows, each paired with a suspending
 * emit that replaces its whole value.
 */
package com.seldaro.commerce.feature.whatsapp.repository

import com.seldaro.core.feature.whatsapp.model.WhatsAppConfig
import com.seldaro.core.feature.whatsapp.model.WhatsAppMessage
import com.seldaro.core.feature.whatsapp.model.WhatsAppTemplate

import kotlinx.coroutines.flow.StateFlow

interface IWhatsAppRepository {
	val config: StateFlow<WhatsAppConfig?>
	suspend fun emitConfig(value: WhatsAppConfig?)

	val templates: StateFlow<List<WhatsAppTemplate>>
	suspend fun emitTemplates(value: List<WhatsAppTemplate>)

	val messages: StateFlow<List<WhatsAppMessage>>
	suspend fun emitMessages(value: List<WhatsAppMessage>)
}
