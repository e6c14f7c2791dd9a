package com.seldaro.ai.agent

/** A gate outcome paired with the [GradientRule] that produced it. */
data class GateDecision(val gate: ToolGate, val rule: GradientRule)
