/*
 * Binds a service and a trigger into a suspend callback that passes its Boolean argument to the
 * service as the trigger's new enabled flag, keyed by the trigger's id.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.commerce.AgentTrigger
import com.seldaro.ai.commerce.CommerceAgentService

internal class SetTriggerEnabledLambda(private val service: CommerceAgentService, private val trigger: AgentTrigger) : suspend (Boolean) -> Result<Unit> {
    override suspend fun invoke(enabled: Boolean): Result<Unit> = service.setTriggerEnabled(trigger.id, enabled)
}
