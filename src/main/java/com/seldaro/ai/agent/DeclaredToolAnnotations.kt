package com.seldaro.ai.agent

/**
 * MCP tool annotations as declared by the server. Every hint field is nullable: a `null` means
 * the server did not declare that hint, and defaults are left to the consumer.
 */
data class DeclaredToolAnnotations(
    val readOnlyHint: Boolean? = null,
    val destructiveHint: Boolean? = null,
    val idempotentHint: Boolean? = null,
    val openWorldHint: Boolean? = null,
)
