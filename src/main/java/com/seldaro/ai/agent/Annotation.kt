package com.seldaro.ai.agent

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/** A note attached to a line of a file. */
@Serializable
data class Annotation(
    val id: String,
    val filePath: String,
    val line: Int,
    val author: String,
    val text: String,
    val tags: List<String>,
    val createdAt: Instant,
    val resolvedAt: Instant?,
)
