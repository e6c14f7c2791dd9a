/*
 * Pairs a gateway model with a Boolean target awaiting a toggle.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.core.feature.aigateway.model.AiGatewayModel

@Suppress("unused")
private data class PendingToggle(
    val model: AiGatewayModel,
    val target: Boolean,
)
