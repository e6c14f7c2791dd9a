package com.seldaro.ai.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.seldaro.ai.commerce.CommerceAgentService
import com.seldaro.ai.commerce.shouldShowActivationOnboarding

@Composable
private fun OverviewTab(service: CommerceAgentService) {
    // Collecting state recomposes this tab on every change, so toggling the agent swaps which view
    // shows.
    val state by service.state.collectAsState()
    if (shouldShowActivationOnboarding(state.isAgentOn)) {
        ActivationOnboarding(service = service)
    } else {
        ValueDashboard(service = service)
    }
}
