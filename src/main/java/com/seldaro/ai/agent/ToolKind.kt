package com.seldaro.ai.agent

/**
 * Effect class of a tool call: read-only, destructive, or idempotent.
 */
enum class ToolKind { ReadOnly, Destructive, Idempotent }
