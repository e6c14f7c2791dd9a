/*
 * Holds one tool call: name, string arguments, a status that starts at PENDING, and an optional
 * result.
 */
package com.seldaro.ai.model

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
data class ToolCallInfo(
    val id: String = Uuid.random().toString(),
    val name: String,
    val arguments: Map<String, String>,
    val status: ToolCallStatus = ToolCallStatus.PENDING,
    val result: String? = null,
)
