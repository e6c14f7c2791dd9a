package com.seldaro.ai.agent

/**
 * The agent-execution kill switch. [isEnabled] is read on every call, so a changed setting
 * takes effect without rebuilding the switch.
 */
class AgentExecutionSwitch(
    private val isEnabled: () -> Boolean,
) {
    fun isEnabled(): Boolean = isEnabled.invoke()
}
