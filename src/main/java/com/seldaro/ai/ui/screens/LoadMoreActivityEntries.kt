package com.seldaro.ai.ui.screens

import com.seldaro.ai.commerce.CommerceAgentService

/**
 * Suspends until loadMoreActivity returns; nothing is shown or stored here.
 */
internal suspend fun loadMoreActivityEntries(commerceAgentService: CommerceAgentService) {
    commerceAgentService.loadMoreActivity()
}
