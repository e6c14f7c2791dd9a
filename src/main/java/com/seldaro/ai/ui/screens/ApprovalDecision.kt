package com.seldaro.ai.ui.screens

import com.seldaro.ai.commerce.AgentActionRequest

/** Whether an agent action request is approved or rejected. */
internal data class ApprovalDecision(val request: AgentActionRequest, val approve: Boolean)
