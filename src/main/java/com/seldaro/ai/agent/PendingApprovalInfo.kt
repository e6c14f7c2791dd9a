package com.seldaro.ai.agent

/** The pending call's rendering payload for the consent card. */
data class PendingApprovalInfo(val toolName: String, val arguments: Map<String, String>)
