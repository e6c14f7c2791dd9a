/*
 * Defines a suspending destination that receives each ToolAuditEvent passed to record.
 */
package com.seldaro.ai.agent

interface ToolAuditSink {
    suspend fun record(event: ToolAuditEvent)
}
