/*
 * Asks the service to reload all agent data through refreshAll.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.commerce.CommerceAgentService

private suspend fun refreshAgentData(service: CommerceAgentService) { service.refreshAll() }
