package com.seldaro.ai.model

import com.seldaro.ai.ai.GeneratedMedia
import com.seldaro.ai.ai.MediaAttachment
import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.uuid.Uuid

/** A single conversation message. */
data class AgentMessage(
    val id: String = Uuid.random().toString(),
    val role: MessageRole,
    val content: String,
    val toolCalls: List<ToolCallInfo> = emptyList(),
    val toolName: String? = null,
    val images: List<MessageImage> = emptyList(),
    val attachments: List<MediaAttachment> = emptyList(),
    /** Media produced by the model on this turn. */
    val generatedMedia: List<GeneratedMedia> = emptyList(),
    val timestamp: Instant = Clock.System.now(),
    val grounding: GroundingCitation? = null,
)
