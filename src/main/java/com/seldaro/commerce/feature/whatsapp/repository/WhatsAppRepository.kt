/*
 * Holds WhatsApp config, templates and messages in MutableStateFlows, exposes them read-only and
 * replaces each value whole on emit.
 */
package com.seldaro.commerce.feature.whatsapp.repository

import com.seldaro.core.feature.whatsapp.model.WhatsAppConfig
import com.seldaro.core.feature.whatsapp.model.WhatsAppMessage
import com.seldaro.core.feature.whatsapp.model.WhatsAppTemplate

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class WhatsAppRepository : IWhatsAppRepository {

	/**
	 * This starts as a default config rather than null, although emitConfig accepts null.
	 */
	private val _config = MutableStateFlow<WhatsAppConfig?>(WhatsAppConfig())
	override val config: StateFlow<WhatsAppConfig?> get() = _config
	/**
	 * MutableStateFlow.emit never suspends, and a value equal to the current one does not notify
	 * collectors.
	 */
	override suspend fun emitConfig(value: WhatsAppConfig?) { _config.emit(value) }

	private val _templates = MutableStateFlow<List<WhatsAppTemplate>>(mutableListOf())
	override val templates: StateFlow<List<WhatsAppTemplate>> get() = _templates
	override suspend fun emitTemplates(value: List<WhatsAppTemplate>) { _templates.emit(value) }

	private val _messages = MutableStateFlow<List<WhatsAppMessage>>(mutableListOf())
	override val messages: StateFlow<List<WhatsAppMessage>> get() = _messages
	override suspend fun emitMessages(value: List<WhatsAppMessage>) { _messages.emit(value) }

	/**
	 * Resets synchronously to the construction values; it is not on the interface.
	 */
	fun clear() {
		_config.value = WhatsAppConfig()
		_templates.value = mutableListOf()
		_messages.value = mutableListOf()
	}

}
