/*
 * Binds a service and a trigger so that calling it fires that trigger by its id and hands back the
 * service's Result unchanged.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.commerce.AgentTrigger
import com.seldaro.ai.commerce.CommerceAgentService

internal class FireTriggerLambda(private val service: CommerceAgentService, private val trigger: AgentTrigger) : suspend () -> Result<Unit> {
    override suspend fun invoke(): Result<Unit> = service.fireTrigger(trigger.id)
}
