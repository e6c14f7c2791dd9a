/*
 * One argument of a RemotePromptSpec, with its name, description and required flag.
 */
package com.seldaro.ai.mcp.outbound

data class RemotePromptArgument(
    val name: String,
    val description: String,
    val required: Boolean,
)
